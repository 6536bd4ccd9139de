// Stand-in for kSOAP2's envelope (see org.ksoap2.SoapEnvelope): only getResponse, as the app calls it.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first child of the body's response element; a SOAP Fault throws with its faultstring. */
    public Object getResponse() throws IOException {
        if (bodyIn == null) {
            throw new IOException("SOAP reply without a body");
        }
        if (bodyIn.getName().equals("Fault")) {
            throw new IOException("SOAP Fault: " + bodyIn.getProperty("faultstring"));
        }
        return bodyIn.getProperty(0);
    }
}
