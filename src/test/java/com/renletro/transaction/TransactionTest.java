/*
 * Checks two transaction pieces against Robolectric's Android environment. TransactionRequest
 * takes its amount, device flags and defaults from Intent extras. TerminalConfig writes the
 * merchant name both into the EMV kernel's terminal parameters and into shared preferences, and a
 * separate TransactionData instance then reads that preference back. The merchant test depends on
 * call order: each setMerchantName overwrites the kernel buffer that the previous call filled.
 */
package com.renletro.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pos.sdk.emvcore.PosEmvCoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    @Test
    public void requestReadsAmountsAndDeviceFlags() {
        // With use_device 2, only the second of the three flags is expected to be on.
        TransactionRequest small = new TransactionRequest(new Intent().putExtra("amount", 150).putExtra("use_device", 2));
        assertEquals(150, small.getAmount());
        assertFalse(small.isUseDeviceFlag1());
        assertTrue(small.isUseDeviceFlag2());
        assertFalse(small.isUseDeviceFlag4());
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so getAmount must read the extra as
        // a long to return it unchanged. With no use_device extra, flags 1 and 4 are expected on.
        TransactionRequest large = new TransactionRequest(new Intent().putExtra("amount", 5000000000L));
        assertEquals(5000000000L, large.getAmount());
        assertTrue(large.isUseDeviceFlag1() && large.isUseDeviceFlag4());
        // A null Intent must not throw and yields the defaults: amount 0, timeout 60 and Q support
        // on.
        TransactionRequest none = new TransactionRequest(null);
        assertEquals(0, none.getAmount());
        assertEquals(60, none.getTimeout());
        assertTrue(none.isSupportQ());
    }

    @Test
    public void merchantNameGoesToTheEmvKernelAndThePreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TerminalConfig config = new TerminalConfig(context);
        // This first, shorter name is replaced by the calls below; it only shows that setting a
        // name a second time overwrites it.
        config.setMerchantName("A long merchant name here");
        // A name longer than the kernel's 40 bytes is cut to fit, and kept whole in the preferences.
        String longName = "A merchant name far longer than the forty bytes the terminal holds";
        config.setMerchantName(longName);
        // The first 40 characters are ASCII, so GB2312 encodes them in exactly 40 bytes, and the
        // kernel field must equal that array.
        assertArrayEquals(longName.substring(0, 40).getBytes("GB2312"), PosEmvCoreManager.getDefault().EmvGetTermPara().MerchName);
        assertEquals(longName, config.getMerchantName());
        // In GB2312 each of the two Chinese characters takes 2 bytes and "A" takes 1, so the name
        // is 5 bytes long.
        config.setMerchantName("商户A");
        byte[] name = PosEmvCoreManager.getDefault().EmvGetTermPara().MerchName;
        byte[] gb = "商户A".getBytes("GB2312");
        assertArrayEquals(gb, Arrays.copyOf(name, gb.length));
        // Byte 5 and byte 20 must both be zero. The tail left over from the 40-byte name is
        // therefore cleared, not kept behind the shorter name.
        assertEquals(0, name[gb.length]);
        assertEquals(0, name[20]);
        assertEquals("商户A", config.getMerchantName());
        // A separate TransactionData reads the same preference under the key "MerchantName", so
        // both classes share one preferences store.
        TransactionData data = new TransactionData(context);
        assertEquals("商户A", data.prefs.getString("MerchantName", null));
    }
}
