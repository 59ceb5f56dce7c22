// Stand-in for the NFC radio link to an ID card (a Robolectric shadow of android.nfc.tech.NfcB,
// which Robolectric does not shadow): transceive hands the APDU to the KaerCard put under the tag's
// id; without one (the card was taken away) it throws TagLostException; other stand-ins' tags answer
// through their own tag service. Also builds the NfcB tag
// and delivers it as Android's foreground dispatch does (Adapter: an NfcAdapter shadow for it).
package host.kaer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NfcB.class)
public class ShadowKaerNfcB extends ShadowBasicTagTechnology {
    /** Cards in the field, by tag id (hex). */
    public static final Map<String, KaerCard> CARDS = new ConcurrentHashMap<>();
    /** Ids of the tags this class built. */
    private static final Set<String> TAGS = ConcurrentHashMap.newKeySet();

    @RealObject
    private NfcB realNfcB;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        String id = key(realNfcB.getTag().getId());
        KaerCard card = CARDS.get(id);
        if (card != null) {
            return card.transceive(data);
        }
        if (TAGS.contains(id)) {
            throw new TagLostException("tag was lost");
        }
        // not a tag of this class (another stand-in's): its own tag service answers, as unshadowed
        return reflector(NfcBReflector.class, realNfcB).transceive(data);
    }

    @ForType(NfcB.class)
    interface NfcBReflector {
        @Direct
        byte[] transceive(byte[] data) throws IOException;
    }

    /** Gives the phone NFC hardware (FEATURE_NFC) and returns its adapter. */
    public static NfcAdapter adapter(Context context) {
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return NfcAdapter.getDefaultAdapter(context);
    }

    /** An NfcB tag (ISO 14443-4) for card, which stays in the field until removed from CARDS. */
    public static Tag tag(KaerCard card) {
        byte[] id = card.serial.clone();
        Bundle extras = new Bundle();
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[]{0x00, (byte) 0x81, 0x71});
        CARDS.put(key(id), card);
        TAGS.add(key(id));
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[]{TagTechnology.NFC_B}),
                ClassParameter.from(Bundle[].class, new Bundle[]{extras}),
                ClassParameter.from(long.class, 0L));
    }

    /**
     * Delivers tag to the Activity that enabled foreground dispatch for NfcB, as the intent of its
     * PendingIntent with EXTRA_TAG (the page takes it with setIntent, as in its onNewIntent).
     * Returns false when no Activity asked for NfcB tags.
     */
    public static boolean dispatch(NfcAdapter adapter, Tag tag) {
        ShadowNfcAdapter shadow = Shadows.shadowOf(adapter);
        Activity activity = shadow.getEnabledActivity();
        if (activity == null || shadow.getDisabledActivity() == activity || shadow.getIntent() == null
                || shadow.getTechLists() == null
                || !java.util.Arrays.deepToString(shadow.getTechLists()).contains(NfcB.class.getName())) {
            return false;
        }
        Intent intent = new Intent(Shadows.shadowOf(shadow.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        activity.setIntent(intent);
        return true;
    }

    /**
     * Robolectric's NfcAdapter shadow, whose foreground dispatch enabled again is no longer disabled
     * (Robolectric's keeps the last disabled Activity); runner: src/test/resources/host/robolectric.properties.
     */
    @Implements(NfcAdapter.class)
    public static class Adapter extends ShadowNfcAdapter {
        @Implementation
        @Override
        protected void enableForegroundDispatch(Activity activity, PendingIntent intent, IntentFilter[] filters,
                                                String[][] techLists) {
            super.enableForegroundDispatch(activity, intent, filters, techLists);
            ReflectionHelpers.setField(this, "disabledActivity", null);
        }
    }

    private static String key(byte[] id) {
        return new BigInteger(1, id).toString(16);
    }
}
