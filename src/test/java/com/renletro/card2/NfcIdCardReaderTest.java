/*
 * Checks two parts of the card2 identity-card code under Robolectric. The first is how
 * NfcIdCardReader retries its open step and which error codes it reports, using a stub callback
 * that answers only the open step. The second is how IdCardParser decodes the 256-byte text block
 * of three card kinds into IdentityCardZ fields. parse() wraps an SrIdCard's text block in an F2
 * frame and captures the card through the parser's listener, while parseCard is exercised on a
 * plain buffer.
 */
package com.renletro.card2;

import android.content.Context;

import com.renletro.bluetooth.ReaderSettings;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.idcard.IdCardParser;
import com.renletro.protocol.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import host.sr.SrIdCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NfcIdCardReaderTest {

    @Before
    public void setUp() {
        // The reading flag is static, so it is shared by every reader instance and every test;
        // resetting it keeps state from an earlier test out of this one.
        NfcIdCardReader.reading = false;
    }

    /** A card whose open step answers the given bytes; records the error and the open count. */
    static class OpenOnly implements CardCallback {
        /**
         * Returned unchanged from every openId call; null stands for a card that gives no answer.
         */
        final byte[] open;
        /**
         * Counts openId calls so the tests can check how many times the reader retried.
         */
        final AtomicInteger opens = new AtomicInteger();
        /**
         * Written by whatever thread runs the read and polled from the test thread in open(), so
         * volatile makes the write visible there; it stays null until an error is reported.
         */
        volatile Integer error;

        OpenOnly(byte[] open) {
            this.open = open;
        }

        public byte[] openId() {
            opens.incrementAndGet();
            return open;
        }

        public void handlerError(int code) {
            error = code;
        }

        /**
         * The remaining callbacks are inert because these tests end at the open step; getmContext
         * hands out the Robolectric application.
         */
        public byte[] readInfo(byte[] b) { return null; }
        public byte[] authId(byte[] b) { return null; }
        public void readIDSuccess(IdentityCardZ c) { }
        public ReaderSettings getManagerInfo() { return new ReaderSettings(); }
        public Context getmContext() { return RuntimeEnvironment.getApplication(); }
    }

    /**
     * Starts a read, then polls every 5 ms for up to 20 s until an error code arrives. The
     * callback is returned even on timeout, so a missing error then fails the caller's
     * assertEquals on null.
     */
    private static OpenOnly open(byte[] answer) throws Exception {
        OpenOnly cb = new OpenOnly(answer);
        new NfcIdCardReader(cb).startIdRead();
        long end = System.currentTimeMillis() + 20000;
        while (cb.error == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return cb;
    }

    /**
     * Serialises a Frame with the given type, flag and payload into the raw bytes the open step
     * returns.
     */
    private static byte[] frame(int type, int flag, byte[] data) {
        return new Frame().setType((byte) type).setFlag((byte) flag).setData(data).toBytes();
    }

    @Test
    public void openIsTriedThreeTimes() throws Exception {
        // With no answer the reader calls openId three times, then reports -10104.
        OpenOnly none = open(null);
        assertEquals(Integer.valueOf(-10104), none.error);
        assertEquals(3, none.opens.get());
        // A type 0x90 frame with flag 1 is also retried three times and ends in -10106; a flag 0
        // frame with a two-byte payload gets the same code.
        OpenOnly refused = open(frame(0x90, 1, new byte[]{1, 2, 3}));
        assertEquals(Integer.valueOf(-10106), refused.error);
        assertEquals(3, refused.opens.get());
        assertEquals(Integer.valueOf(-10106), open(frame(0x90, 0, new byte[]{0x6A, (byte) 0x82})).error);
    }

    /**
     * The card's 256-byte text block is copied after 3 leading bytes of the frame data. The
     * listener stores the decoded card in got[0], so null comes back if parseResponse never
     * delivers one.
     */
    private static IdentityCardZ parse(SrIdCard c, String hexData) {
        byte[] data = new byte[3 + 256];
        System.arraycopy(c.file, 0, data, 3, 256);
        ReaderSettings s = new ReaderSettings();
        s.setHexData(hexData);
        IdentityCardZ[] got = new IdentityCardZ[1];
        IdCardParser p = new IdCardParser();
        p.setListener((card, raw) -> got[0] = card);
        p.parseResponse(new Frame().setType((byte) 0xF2).setData(data), s);
        return got[0];
    }

    @Test
    public void textBlockLayoutsOfTheCardKinds() {
        IdentityCardZ r = parse(SrIdCard.sample(), "00");
        assertEquals("张三", r.name);
        assertEquals("汉", r.ethnicity);
        assertEquals("北京市东城区示例路1号", r.address);
        assertEquals("北京市公安局东城分局", r.authority);
        assertEquals("1990年01月01日", r.birthPrim);
        // With an empty hex-data setting no card reaches the listener, so parse returns null.
        assertNull(parse(SrIdCard.sample(), ""));

        // Each put writes text into a fixed field given by offset and width, and every kind
        // carries its one-letter marker at offset 124. The asserts below show a different field
        // layout being read for I, J and Y.
        SrIdCard i = new SrIdCard(new byte[4]).put(0, 60, "SMITH JOHN").put(60, 1, "1").put(61, 15, "USA110090010105")
                .put(76, 3, "USA").put(79, 15, "史密斯").put(94, 8, "20200101").put(102, 8, "20300101")
                .put(110, 8, "19900101").put(118, 2, "02").put(120, 4, "1500").put(124, 1, "I");
        IdentityCardZ ci = parse(i, "00");
        assertEquals("I", ci.idType);
        assertEquals("SMITH JOHN", ci.englishName);
        assertEquals("史密斯", ci.chineseName);
        assertEquals("USA", ci.nationality);
        assertEquals("USA110090010105", ci.cardNo);
        assertEquals("1500", ci.authorityCode);
        assertEquals("02", ci.idCardVersion);
        assertEquals("19900101", ci.birth);

        // In the J layout the name takes bytes 0..15 and the 18-digit number sits at 61..79, while
        // 110..119 holds the pass number and 119..121 the count field.
        SrIdCard j = new SrIdCard(new byte[4]).put(0, 15, "陈大文").put(15, 1, "1").put(18, 8, "19900101")
                .put(26, 35, "广东省深圳市示例路2号").put(61, 18, "810000199001010011").put(79, 15, "深圳市公安局")
                .put(94, 8, "20200101").put(102, 8, "20250101").put(110, 9, "H12345678").put(119, 2, "01").put(124, 1, "J");
        IdentityCardZ cj = parse(j, "00");
        assertEquals("J", cj.CertType);
        assertEquals("陈大文", cj.name);
        assertEquals("H12345678", cj.PassCardNo);
        assertEquals("01", cj.PassNu);
        assertEquals("810000199001010011", cj.cardNo);

        // The Y layout splits the English name: 35 bytes at offset 0 plus a continuation at
        // 96..118. The parser appends " ANNE" to give the full name, keeps the continuation alone
        // in englishNameBackup, and maps gender "2" to 女.
        SrIdCard y = new SrIdCard(new byte[4]).put(0, 35, "SMITH JOHN WILLIAM ALEXANDER GEORGE").put(35, 1, "2").put(36, 18, "930840199001010012")
                .put(54, 3, "GBR").put(57, 15, "史密斯").put(72, 8, "20240101").put(80, 8, "20340101")
                .put(88, 8, "19900101").put(96, 22, " ANNE").put(118, 2, "01").put(120, 4, "A123").put(124, 1, "Y");
        IdentityCardZ cy = parse(y, "00");
        assertEquals("Y", cy.idType);
        assertEquals("SMITH JOHN WILLIAM ALEXANDER GEORGE ANNE", cy.englishName);
        assertEquals(" ANNE", cy.englishNameBackup);
        assertEquals("史密斯", cy.chineseName);
        assertEquals("女", cy.gender);
        assertEquals("01", cy.idCardRepNum);
        assertEquals("A123", cy.oldIdNum);
        assertEquals("930840199001010012", cy.cardNo);
    }

    @Test
    public void aPlainBufferWithoutTheWholePhotoIsParsedWithoutIt() {
        // The text block starts at offset 14 of a 1100-byte buffer; the buffer is too short to
        // hold the whole photo, so the name is decoded and avatar stays null.
        byte[] data = new byte[1100];
        System.arraycopy(SrIdCard.sample().file, 0, data, 14, 256);
        IdentityCardZ card = IdCardParser.parseCard(data);
        assertEquals("张三", card.name);
        assertNull(card.avatar);
    }
}
