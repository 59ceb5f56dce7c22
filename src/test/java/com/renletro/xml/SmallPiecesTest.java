/*
 * Exercises several unrelated utilities, each in its own test under Robolectric's application. An
 * XML tag reader, screen metrics, locale-based text choice, crash-log writing, an evicting cache
 * and a checksummed JSON frame are each checked by their observable results. The tests share only
 * the application instance. The crash-log test depends on files already present in the log
 * directory, so it counts them before and after.
 */
package com.renletro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.DisplayMetrics;

import com.renletro.base2.MessageWrapper;
import com.renletro.display.ScreenSize;
import com.renletro.emv.config.StorageUtil;
import com.renletro.error.ErrorCodeException;
import com.renletro.language.LanguageUtils;
import com.renletro.log.LruCache;
import com.renletro.protocol.JsonFrame;
import com.renletro.resource.Releasable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** XmlConfigReader, ScreenSize, LanguageUtils, CrashReport/MessageWrapper, LruCache and JsonFrame. */
@RunWith(RobolectricTestRunner.class)
public class SmallPiecesTest {
    /**
     * One application shared by all tests. It gives the reader its assets, the screen code its
     * metrics and the language helper its context.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void xmlConfigReadsATagAndReportsWhatIsMissing() throws Exception {
        XmlConfigReader reader = new XmlConfigReader();
        String xml = "<config><port>1</port><baud>9600</baud><port>3</port><empty/></config>";
        // Every call gets a new stream, because parsing reads the stream to its end.
        assertEquals(9600, reader.parseIntTag(stream(xml), "baud"));
        // "port" appears twice, and the expected 3 shows that the last occurrence wins.
        assertEquals(3, reader.parseIntTag(stream(xml), "port"));
        // A missing tag and an empty element both give the same -12345 result instead of throwing.
        assertEquals(-12345, reader.parseIntTag(stream(xml), "timeout"));
        assertEquals(-12345, reader.parseIntTag(stream(xml), "empty"));
        // A config file that cannot be opened throws ErrorCodeException with errorCode 0 instead
        // of returning the -12345 value.
        try {
            reader.readConfigInt(app, "no-such-config.xml", "baud");
            fail();
        } catch (ErrorCodeException e) {
            assertEquals(0, e.errorCode);
        }
    }

    /**
     * Encodes the XML as UTF-8 bytes so that parseIntTag can read it from an InputStream.
     */
    static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void screenSizeAndLanguageFollowTheDevice() {
        // initScreenSize copies the current display metrics into the static screenWidth and
        // screenHeight fields.
        ScreenSize.initScreenSize(app);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, ScreenSize.screenWidth);
        assertEquals(dm.heightPixels, ScreenSize.screenHeight);

        // selectText returns its first argument under a Chinese locale and its second otherwise.
        // It reads the locale at call time, so changing the qualifiers between calls changes the
        // result.
        LanguageUtils lang = LanguageUtils.getInstance();
        lang.setContext(app);
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("yes", lang.selectText("是", "yes"));
        RuntimeEnvironment.setQualifiers("zh");
        assertEquals("是", lang.selectText("是", "yes"));
    }

    @Test
    public void messageWrapperWritesACrashLog() throws Exception {
        File dir = StorageUtil.getLogDir();
        // The number of files before the call is recorded, because the directory may already hold
        // logs from earlier runs.
        int before = dir.list().length;
        // Just building a MessageWrapper writes one new file containing the message to the log
        // directory.
        MessageWrapper e = new MessageWrapper("printer jammed");
        File[] logs = dir.listFiles();
        assertEquals(before + 1, logs.length);
        String text = new String(Files.readAllBytes(logs[logs.length - 1].toPath()));
        assertTrue(text.contains("printer jammed"));
    }

    @Test
    public void lruCacheReleasesWhatItEvicts() {
        List<String> released = new ArrayList<>();
        // Capacity 2 with access order: putting "c" evicts "a" (the oldest). Reading "b" then
        // makes "c" the least recent, so putting "d" evicts "c". The released list is therefore
        // [a, c], and "b" stays.
        LruCache cache = new LruCache(2);
        for (String k : new String[]{"a", "b", "c", "d"}) {
            // Each value records its own key when release() is called, so the list shows the
            // eviction order.
            cache.put(k, (Releasable) () -> released.add(k));
            if (k.equals("c"))
                cache.get("b");
        }
        assertEquals(List.of("a", "c"), released);
        assertTrue(cache.containsKey("b"));
        assertFalse(cache.containsKey("c"));
    }

    @Test
    public void jsonFrameChecksumsItsJsonAndParsesItBack() throws Exception {
        JsonFrame sent = new JsonFrame();
        sent.setType((byte) 0x30);
        sent.getHead().put("ACTION", "AUTH");
        // calcChecksum must be called before toBytes so that the last byte holds the checksum.
        byte[] bytes = sent.calcChecksum().toBytes();
        byte xor = 0;
        // The checksum is the XOR of every byte from index 4 up to the byte before the last,
        // stored in the last byte.
        for (int i = 4; i < bytes.length - 1; i++)
            xor ^= bytes[i];
        assertEquals(xor, bytes[bytes.length - 1]);
        JsonFrame got = new JsonFrame();
        // Parsing the sent bytes must restore the head JSON, which shows the frame layout survives
        // a round trip.
        got.parse(bytes);
        assertEquals("AUTH", got.getHead().getString("ACTION"));
    }
}
