/*
 * Checks under Robolectric how OtgReadClient builds command frames and how IDCardItem parses a
 * card record. The helper body builds a record from a KaerCard's text and photo after a 7-byte
 * header whose third byte carries the status. Each parsing test hands that record to IDCardItem
 * and checks the fields that card kind fills, leaving the others null. The last test covers
 * records that are empty, too short, cut off or carry a failure status.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyrelio.sdk.otg.OtgReadClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.kaer.KaerCard;

/** Frame building and the record-parsing rules. */
@RunWith(RobolectricTestRunner.class)
public class KaerRecordTest {

    /**
     * The record is 7 header bytes, then the text, then the photo, then one zero byte. Byte 2 is
     * sw3 (0x90 in the passing cases, 0x41 in the failure case), bytes 3 and 5 are fixed at 0x01
     * and 0x04, and every other header byte stays zero.
     */
    private static byte[] body(KaerCard card, int sw3) {
        byte[] text = card.text();
        byte[] photo = card.photo();
        byte[] b = new byte[7 + text.length + photo.length + 1];
        b[2] = (byte) sw3;
        b[3] = 0x01;
        b[5] = 0x04;
        System.arraycopy(text, 0, b, 7, text.length);
        System.arraycopy(photo, 0, b, 7 + text.length, photo.length);
        return b;
    }

    @Test
    public void buildsFrames() {
        KaerReadClient c = OtgReadClient.getInstance();
        // The frame is the AA AA AA 96 69 header, the length bytes 00 03, the command 20 01 and a
        // check byte. That byte is the XOR of length and command: 00^03 = 03, 03^20 = 23, 23^01 =
        // 22.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22},
                c.getCommandA(new byte[]{0x20, 0x01}));
        byte[] m1 = c.getCommandA_pre(new byte[]{0x01, 0x00}, (byte) 0x60);
        // The pre variant puts the given byte at index 4, where getCommandA has 0x69. Its check
        // byte is still only length XOR command: 00^03^01^00 = 0x02.
        assertEquals(0x60, m1[4]);
        assertEquals(0x00 ^ 0x03 ^ 0x01 ^ 0x00, m1[m1.length - 1]);
    }

    @Test
    public void parsesResidentCard() {
        // A resident card leaves idCardType empty, and its 1024-byte picData decodes to a 102x126
        // bitmap.
        IDCardItem item = new IDCardItem(body(KaerCard.resident(), 0x90));
        assertEquals(0, item.retCode);
        assertEquals("", item.idCardType);
        assertEquals("张三", item.partyName);
        assertEquals("1", item.genderCode);
        assertEquals("01", item.nationCode);
        assertEquals("汉", item.nation);
        assertEquals("北京市公安局东城分局", item.certOrg);
        assertEquals("20200101", item.effDate);
        assertEquals(1024, item.picData.length);
        assertEquals(102, item.picBitmap.getWidth());
        assertEquals(126, item.picBitmap.getHeight());
    }

    @Test
    public void parsesForeignPermanentCard() {
        // For type "I", nationCode holds the country code, englishName is filled and certAddress
        // stays null.
        IDCardItem item = new IDCardItem(body(KaerCard.foreign(), 0x90));
        assertEquals("I", item.idCardType);
        assertEquals("SMITH, JOHN", item.englishName);
        assertEquals("史密斯", item.partyName);
        assertEquals("USA", item.nationCode);
        assertEquals("19880118", item.bornDay);
        assertEquals("01", item.certVer);
        assertEquals("1100", item.certOrg);
        assertNull(item.certAddress);
    }

    @Test
    public void parsesHkMacauTaiwanPermit() {
        // For type "J", gender comes as text and the pass number and issue count are filled, while
        // nation stays null.
        IDCardItem item = new IDCardItem(body(KaerCard.hkmo(), 0x90));
        assertEquals("J", item.idCardType);
        assertEquals("女", item.gender);
        assertEquals("810000199505050028", item.certNumber);
        assertEquals("H12345678", item.passNumber);
        assertEquals("01", item.numberOfIssues);
        assertNull(item.nation);
    }

    @Test
    public void rejectsEmptyShortAndFailedRecords() {
        // Both an empty record and a 4-byte one give retCode 3.
        assertEquals(3, new IDCardItem(new byte[0]).retCode);
        assertEquals(3, new IDCardItem(new byte[]{0, 0, (byte) 0x90, 0x01}).retCode);
        byte[] full = body(KaerCard.resident(), 0x90);
        // A record cut after 363 bytes also gives 3, and no field is parsed, so partyName stays
        // null.
        IDCardItem cut = new IDCardItem(Arrays.copyOf(full, 7 + 256 + 100));
        assertEquals(3, cut.retCode);
        assertNull(cut.partyName);
        // A status byte other than 0x90 is passed through unchanged as retCode (0x41 here).
        assertEquals(0x41, new IDCardItem(body(KaerCard.resident(), 0x41)).retCode);
    }
}
