/*
 * Exercises SIM access in two ways on a simulated POS terminal whose slot takes SimCard objects.
 * PosCardReader's direct read and write calls work on whatever card is in the slot. SimCardManager
 * works on a card that powered() has inserted and powered on through the same reader. Other tests
 * cover error codes after a card is removed and script-driven card writes (insertCard,
 * verifyCardCommands). The Shida and Telpo readers chosen by device model are covered too, as are
 * the static TLV and nibble helpers.
 */
package com.renletro.card2;

import android.app.Application;

import com.renletro.reader2.PosCardReader;
import com.renletro.reader2.ShidaCardReader;
import com.renletro.reader2.TpsCardReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import host.sim.PosTerminal;
import host.sim.SimCard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SIM reads and writes of the library (SimCardManager through the reader2 POS readers) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SimCardManagerTest {
    private PosTerminal terminal;
    private PosCardReader pos;

    @Before
    public void setUp() {
        // setUp installs the terminal into the Robolectric application and selects a model and
        // maker. It then opens the POS reader with a no-op listener, and every test relies on that
        // open succeeding.
        terminal = PosTerminal.install(RuntimeEnvironment.getApplication());
        PosTerminal.model("P2000", "wangpos");
        pos = new PosCardReader();
        pos.setListener(() -> { });
        assertTrue(pos.openReader());
    }

    /**
     * Inserts the card, powers it on through the same reader and wraps that reader in a manager.
     * Manager calls run on the powered card, while pos calls work straight on the slot.
     */
    private SimCardManager powered(SimCard card) {
        terminal.slot.insert(card);
        assertTrue(pos.cardPowerOn());
        return new SimCardManager(pos);
    }

    @Test
    public void reads() {
        SimCard card = SimCard.sample();
        terminal.slot.insert(card);
        assertEquals("460001234567890", pos.readImsi());
        assertEquals("13800100500", pos.readMsgNumber());
        assertEquals("98680021436587092143", pos.readMobileCardInfo());
        assertEquals("A0B10012345678901234", pos.readMobileCardSn());
        assertEquals("6212345678901234567=301231", pos.readBankCardNum());
        // readAll joins two parts, and the second part is the same string readMobileCardInfo
        // returns.
        assertEquals("084906002143658709" + "98680021436587092143", pos.readAll());
        byte[] iccid = new byte[20];
        // readIccid fills the 20-byte buffer with ASCII digits and returns 1 for the sample card;
        // a blank card returns 0 yet still fills the buffer.
        assertEquals(1, pos.readIccid(iccid));
        assertEquals("89860012345678901234", new String(iccid));
        SimCardManager m = powered(card);
        assertEquals("89860012345678901234", m.readCardIccid());
        // queryPhoneNumber gives 13800000000 while readMsgNumber gave 13800100500, so the two
        // calls report different numbers from the same card.
        assertEquals("13800000000", m.queryPhoneNumber());
    }

    @Test
    public void blankCardAnswers() {
        SimCardManager m = powered(SimCard.blank());
        // A fresh blank card gives "0" for queryImsi, "-1" for the phone number, all F digits from
        // readCardImsi and an empty bank number.
        assertEquals("0", m.queryImsi());
        assertEquals("-1", m.queryPhoneNumber());
        assertEquals("FFFFFFFFFFFFFFF", m.readCardImsi());
        assertEquals("", pos.readBankCardNum());
        byte[] iccid = new byte[20];
        assertEquals(0, pos.readIccid(iccid));
        assertEquals("89860098765432109876", new String(iccid));
    }

    @Test
    public void writesReadBack() {
        SimCard card = SimCard.blank();
        terminal.slot.insert(card);
        // The SMS number is accepted with a leading +86 and read back without it.
        assertTrue(pos.writeImsiAndSmsNo("460001234567890", "+8613800100500"));
        assertEquals("460001234567890", pos.readImsi());
        assertEquals("13800100500", pos.readMsgNumber());
        // After the IMSI write, queryImsi gives "-1" instead of the "0" a fresh blank card gave.
        assertEquals("-1", powered(card).queryImsi());
        // the white card takes the IMSI once: 6985 afterwards
        assertFalse(pos.writeImsiAndSmsNo("460001234567899", "13800100500"));
        assertEquals("460001234567890", pos.readImsi());
        // writeMsgNumber with a null second argument is refused with -1.
        assertEquals(-1, powered(card).writeMsgNumber("1380010", null));
    }

    @Test
    public void insertCardScript() {
        SimCard card = SimCard.blank();
        String smsp = "A0DC010428" + "FF".repeat(12) + "FD" + "FF".repeat(12) + "0891683108100005F0" + "FF".repeat(6);
        // Steps are separated by "!"; each step holds a command, an S flag, an empty field and the
        // answer it expects. The final step writes the record built in smsp and expects 90 00.
        String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!" + smsp + ",S,,90 00";
        SimCardManager m = powered(card);
        // The ICCID passed in ends in 875 while the card's ends in 876. insertCard refuses before
        // running the script and returns the ICCID, -2 and a message joined by "||"; the message
        // asks for the card to be read again because the blank card has changed.
        assertEquals("89860098765432109875||-2||白卡已更换,请重新读卡",
                m.insertCard(script, "89860098765432109875", "460001234567890", "13912345678"));
        // With the matching ICCID the script runs and returns "0"; afterwards the phone number is
        // readable and readMsgNumber reports 13800100500.
        assertEquals("0", m.insertCard(script, "89860098765432109876", "460001234567890", "13912345678"));
        assertEquals("13912345678", powered(card).queryPhoneNumber());
        assertEquals("13800100500", pos.readMsgNumber());
        // a step whose answer differs from the script
        assertTrue(powered(card).insertCard("!A0A40000026F99,S,,9FXX", "89860098765432109876", "1", "1")
                .startsWith("89860098765432109876||-7||"));
    }

    @Test
    public void verifyCardCommandsStatusWords() {
        SimCardManager m = powered(SimCard.sample());
        // Commands are separated by "|", and each one carries "SW" followed by the answer it
        // expects. The result is the last answer: 10 data bytes followed by 9000.
        assertEquals("986800214365870921439000",
                m.verifyCardCommands("A0A40000023F00SW9F16|A0A40000022FE2SW9F0F|A0B000000ASW986800214365870921439000"));
        // A step whose answer differs gives "-4", and an empty command list gives "-5".
        assertEquals("-4", m.verifyCardCommands("A0A40000023F00SW9F16|A0A4000002AAAASW9F0F"));
        assertEquals("-5", m.verifyCardCommands(""));
        // 9404 (no such file) and 9400 (no EF selected) are failures, not data
        assertEquals("9400", m.readCardSpecialFile());
        // The anonymous subclass drops file 2FE2 from the MF in its initializer, so queryUsimNo
        // finds nothing and returns "-1".
        assertEquals("-1", powered(new SimCard("89860098765432109876", null, null, null) {
            {
                mf.children.remove(0x2FE2);
            }
        }).queryUsimNo());
    }

    @Test
    public void stkWrites() throws Exception {
        SimCard card = SimCard.sample();
        terminal.slot.insert(card);
        // 115 zero bytes written as hex; the other STK writes take 114 bytes or a variable length.
        String parm = "00".repeat(115);
        String tail = "6587092143"; // the last 5 bytes of the ICCID as stored
        // the applet answers the SMS-PP envelope with a message that ends in the ICCID
        assertEquals(tail, pos.writeSmsNo(parm));
        assertEquals(tail, pos.writeCardData("00".repeat(114)));
        SimCardManager m = powered(card);
        assertEquals(tail, m.writeMobileCardJsqg(parm));
        // The variable-length write returns the card's whole answer, so it ends in the ICCID tail
        // followed by 9000, while a single hex digit is rejected with "-5".
        assertTrue(m.writeMobileCardVarLength("00".repeat(100)).endsWith(tail + "9000"));
        assertEquals("-5", m.writeMobileCardVarLength("0"));
        assertEquals(tail, m.writeMobileCardSichuan("A0C2000003D10100"));

        // Switching the model lets ShidaCardReader be built; connect finishes only once the main
        // looper runs, which is why the looper is idled before bound is checked.
        PosTerminal.model("1000", "ITEPS");
        ShidaCardReader shida = new ShidaCardReader(RuntimeEnvironment.getApplication());
        shida.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(shida.bound);
        assertEquals(tail, shida.writeMobileCard(parm));
    }

    @Test
    public void aStatusOnlyAnswerOrAMissingCardGivesErrorCodes() {
        SimCardManager m = powered(SimCard.sample());
        // an envelope the card answers with a bare 9000: no ICCID comes back
        assertEquals("-1", m.writeMobileCardSichuan("A0C2000003D20100"));
        // With the card gone, queryPhoneNumber and writeMobileCardSimple give "-1" and
        // writeMobileCardVarLength gives "-4".
        terminal.slot.remove();
        assertEquals("-1", m.queryPhoneNumber());
        assertEquals("-4", m.writeMobileCardVarLength("00"));
        assertEquals("-1", m.writeMobileCardSimple("00"));
    }

    @Test
    public void aTelpoReaderClosedBeforeItOpensIgnoresTheResult() throws Exception {
        PosTerminal.model("TPS900", "telpo");
        TpsCardReader closed = new TpsCardReader(RuntimeEnvironment.getApplication());
        closed.connect();
        closed.close();
        // the open tasks run in turn, so the closed reader's result comes first
        AtomicBoolean ready = new AtomicBoolean();
        TpsCardReader tps = new TpsCardReader(RuntimeEnvironment.getApplication());
        tps.setListener(() -> ready.set(true));
        tps.connect();
        // The listener sets ready. The loop idles the main looper in every round so anything the
        // reader posts there runs, and gives up after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!ready.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(ready.get());
    }

    @Test
    public void tlvAndNibbles() {
        // swapPairs swaps the two digits inside each byte: 98 10 10 becomes 89 01 01.
        assertEquals("890101", SimCardManager.swapPairs("981010"));
        // 9F24 is a two-byte tag because 0x9F has its low five bits set. 70 uses the long length
        // form 81 9A, so its value is 0x9A = 154 bytes = 308 hex digits. Each entry is {tag,
        // length, value}, and for the long form the length entry holds only 9A.
        List l = SimCardManager.parseTlvList("9F2402ABCD" + "70" + "819A" + "00".repeat(154) + "5A01FF");
        assertEquals(3, l.size());
        assertArrayEquals(new String[]{"9F24", "02", "ABCD"}, (String[]) l.get(0));
        assertEquals("9A", ((String[]) l.get(1))[1]);
        assertEquals(308, ((String[]) l.get(1))[2].length());
        // The tag 5A appears twice and the map keeps the later value, 34.
        Map m = SimCardManager.parseTlvMap("5A0112" + "5F2403301231" + "5A0134");
        assertEquals("34", m.get("5A"));
        assertEquals("301231", m.get("5F24"));
        try {
            // 5A declares 5 value bytes but only one follows, so parsing throws.
            SimCardManager.parseTlvList("5A05AB");
            throw new AssertionError("short value parsed");
        } catch (RuntimeException expected) {
            assertEquals("Error processing field", expected.getMessage());
        }
    }
}
