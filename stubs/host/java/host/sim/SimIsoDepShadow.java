// Stand-in for a SIM card on the phone's NFC: a Robolectric shadow of IsoDep that carries
// transceive to the SimCard of the tag (Robolectric's own ShadowIsoDep only replays set answers).
// tag(card) makes the IsoDep tag that reader mode hands over; takeOff(tag) makes it a lost tag.
// Enabled for the runner by src/test/resources/host/robolectric.properties; tests use
// @Config(shadows = SimIsoDepShadow.class).
package host.sim;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@Implements(IsoDep.class)
public class SimIsoDepShadow extends ShadowIsoDep {
    private static final Map<Tag, SimCard> cards = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<Tag> lost = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private Tag tag;

    /** The ISO-DEP (NFC-A) tag of a SIM card. */
    public static Tag tag(SimCard card) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[]{(byte) 0x80, 0x31, (byte) 0xE0});
        Tag tag = new Tag(new byte[]{0x08, 0x12, 0x34, 0x56}, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA, isoDep}, 1, 1L, null);
        cards.put(tag, card);
        return tag;
    }

    public static void takeOff(Tag tag) {
        lost.add(tag);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        SimCard card = cards.get(tag);
        if (card != null) {
            if (lost.contains(tag)) {
                throw new IOException("Tag was lost");
            }
            card.atr();
        }
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        SimCard card = cards.get(tag);
        if (card == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        if (lost.contains(tag)) {
            throw new IOException("Tag was lost");
        }
        return card.transmit(data);
    }
}
