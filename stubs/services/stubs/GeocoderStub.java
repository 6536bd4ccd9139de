// Stand-in for the device's geocoder: Robolectric's ShadowGeocoder lacks the synchronous
// Geocoder.getFromLocationName(String, int) that geoloc.Localizar calls. It answers with the
// addresses the run sets whose first address line the query names; use it with
// @Config(shadows = GeocoderStub.class).
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStub {
    public static final List<Address> direcciones = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String nombre, int maxResultados) {
        List<Address> r = new ArrayList<>();
        for (Address a : direcciones) {
            if (r.size() < maxResultados && nombre.toLowerCase(Locale.ROOT).contains(a.getAddressLine(0).toLowerCase(Locale.ROOT))) {
                r.add(a);
            }
        }
        return r;
    }
}
