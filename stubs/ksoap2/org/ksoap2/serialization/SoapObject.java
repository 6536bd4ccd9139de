// Stand-in for kSOAP2's SoapObject (see org.ksoap2.SoapEnvelope): an element's children, by name
// and by index, in document order. A child without elements of its own is its text.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
    private final String name;
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();

    public SoapObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String propertyName, Object value) {
        names.add(propertyName);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first child of that name; an unknown name throws. */
    public Object getProperty(String propertyName) {
        int index = names.indexOf(propertyName);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + propertyName);
        }
        return values.get(index);
    }
}
