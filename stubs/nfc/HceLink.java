/*
 * Stand-in for the NFC radio link between two phones, which the host (Robolectric) lacks: an IsoDep
 * tag whose every APDU reaches the other phone's card-emulation service (peer) and comes back with
 * its reply, as a tag held to that phone would. Installed for every test through
 * src/test/resources/robolectric.properties; the link is dropped between tests.
 */
package nfc;

import android.nfc.TagLostException;
import android.nfc.cardemulation.HostApduService;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class HceLink extends ShadowIsoDep {
    /** The other phone's card-emulation service; null when no phone is in the field. */
    public static HostApduService peer;

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws TagLostException {
        if (peer == null) throw new TagLostException("no phone in the field");
        return peer.processCommandApdu(apdu, null);
    }

    @Resetter
    public static void reset() {
        peer = null;
    }
}
