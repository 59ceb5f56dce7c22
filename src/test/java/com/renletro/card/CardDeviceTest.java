/*
 * Runs CardDevice against an MposDevice and an SrDecodeServer on local ports. It covers
 * identity-card reads through the decode server, contactless and contact power-up with APDU
 * exchange, bank-card and magnetic-stripe reads, record storage, work-key encryption, device
 * information, and the Frame encoding and CRC used on the wire. setUp installs a main-looper
 * Handler that copies every posted message into a list, which tests check after idling the looper.
 * tearDown closes the channel and servers and resets the static CommonUtil values and the
 * NfcIdCardReader.reading flag, so no state carries into the next test.
 */
package com.renletro.card;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renletro.bluetooth.ReaderSettings;
import com.renletro.card2.NfcIdCardReader;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.CrcUtil;
import com.renletro.reader.Frame;
import com.renletro.reader.ReaderSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.mpos.BankCard;
import host.mpos.MposDevice;
import host.sr.SrDecodeServer;
import host.sr.SrIdCard;
import sunrise.api.CommonUtil;

import static host.Host.hex;
import static host.sim.SimCard.toHex;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CardDeviceTest {
    private MposDevice device;
    private SrDecodeServer server;
    private CardDevice d;
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = new MposDevice();
        server = new SrDecodeServer();
        ReaderSettings settings = new ReaderSettings();
        settings.findServer("127.0.0.1").setPort(server.port());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles the original message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        d = new CardDevice(handler, RuntimeEnvironment.getApplication(), settings);
        d.channel.connect("127.0.0.1", device.port());
        // Makes the posted ID-read result a String, which is checked below for the JSON cardNo
        // field.
        d.setStringResult(true);
        CommonUtil.getInstance().setAppKey("key");
        CommonUtil.getInstance().setAppSecret("secret");
        CommonUtil.getInstance().setPassword("pass");
    }

    @After
    public void tearDown() {
        d.channel.close();
        device.stop();
        server.stop();
        CommonUtil.clear();
        // A test that leaves this flag set would otherwise make the next ID read wait.
        NfcIdCardReader.reading = false;
    }

    @Test
    public void readIdCardThroughNativeLibraryAndTimeoutGivesNoStaleCard() throws Exception {
        device.rfCard = SrIdCard.sample();
        IdentityCardZ card = d.readIdCard();
        assertEquals("张三", card.name);
        assertEquals("110101199001010011", card.cardNo);
        assertNotNull(card.avatar);
        ShadowLooper.idleMainLooper();
        assertEquals(0, messages.get(0).what);
        assertTrue(((String) messages.get(0).obj).contains("\"cardNo\":\"110101199001010011\""));

        // no result before the wait ends (another read holds the reader): neither the old card nor "success"
        NfcIdCardReader.reading = true;
        IdentityCardZ[] out = new IdentityCardZ[1];
        Thread t = new Thread(() -> out[0] = d.readIdCard());
        t.start();
        while (t.getState() != Thread.State.TIMED_WAITING && t.isAlive()) {
            Thread.sleep(10);
        }
        t.interrupt();
        t.join(5000);
        // A result object still comes back, but with no card number and code -99, and not the card
        // read just before.
        assertNull(out[0].cardNo);
        assertEquals(-99, out[0].resCode);
    }

    @Test
    public void idReadWithoutCardReportsOpenFailure() {
        // No card is on the device, so -10104 is both returned and posted as the message's what.
        IdentityCardZ card = d.readIdCard();
        assertEquals(-10104, card.resCode);
        ShadowLooper.idleMainLooper();
        assertEquals(-10104, messages.get(messages.size() - 1).what);
    }

    @Test
    public void anIdReadThatFailsAtOnceDoesNotWaitOut() {
        // nothing answers on port 1: the first command fails before the read starts
        d.channel.connect("127.0.0.1", 1);
        long t0 = System.currentTimeMillis();
        assertEquals(-10130, d.readIdCard().resCode);
        assertTrue(System.currentTimeMillis() - t0 < 5000);
    }

    @Test
    public void searchPowerAndApdu() {
        // SELECT by name, where Lc 0E = 14 is the length of the ASCII name "1PAY.SYS.DDF01".
        String selectPse = "00A404000E" + toHex("1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII));
        assertFalse(d.isCardPresent());
        assertFalse(d.powerOnContactless());
        device.rfCard = BankCard.sample();
        assertTrue(d.isCardPresent());
        assertTrue(d.powerOnContactless());
        assertTrue(toHex(d.transmitPlain(hex(selectPse))).endsWith("9000"));
        // The card's status word comes back as is, here 6D00 rather than 9000.
        assertEquals("6D00", toHex(d.transmitSecure(hex("00CA9F1700"))));
        d.powerOffContactless();
        // After power-off, transmitting returns null.
        assertNull(d.transmitPlain(hex(selectPse)));

        device.icCard = BankCard.sample();
        assertTrue(d.powerOnDefault());
        assertTrue(toHex(d.transmitSecure(hex(selectPse))).endsWith("9000"));
        d.powerOffDefault();
        assertNull(d.transmitSecure(hex(selectPse)));
    }

    @Test
    public void bankCardNumberAndMagneticStripe() {
        assertEquals("-2", d.readBankCard());
        device.rfCard = new BankCard("622202123456789", "291130", "A000000333010102");
        // The contactless result is the card number, "=", and the full six-digit date 291130.
        assertEquals("622202123456789=291130", d.readBankCard());

        assertEquals("-2", d.readMagneticCard());
        device.swiped = new BankCard("6222021234567890123", "301231", "A000000333010101");
        // The swiped result keeps only the first four digits of the date: 301231 becomes 3012.
        assertEquals("6222021234567890123=3012", d.readMagneticCard());
        device.stop();
        d.channel.close();
        // After the device and channel are closed, the read reports "-99".
        assertEquals("-99", d.readMagneticCard());
    }

    @Test
    public void recordsWrittenAreReadBack() {
        byte[] data = "record three".getBytes(StandardCharsets.US_ASCII);
        assertTrue(d.writeRecord(data, 3));
        byte[] read = d.readRecord(3);
        // A record reads back as 512 bytes, the written data followed by zeros; the unwritten
        // record 4 is all zeros.
        assertEquals(512, read.length);
        assertArrayEquals(data, Arrays.copyOf(read, data.length));
        assertArrayEquals(new byte[512], d.readRecord(4));
    }

    @Test
    public void workKeyEncryptDecrypt() {
        // This plaintext is 21 bytes. The result starts with a 2-byte big-endian length (0, 21),
        // then two more bytes, then 32 bytes of ciphertext. Decryption returns at least 21 bytes
        // that begin with the plaintext.
        byte[] plain = "sixteen byte msg+tail".getBytes(StandardCharsets.US_ASCII);
        byte[] enc = d.encryptData(plain);
        assertEquals(4 + 32, enc.length);
        assertArrayEquals(new byte[]{0, 21}, Arrays.copyOf(enc, 2));
        byte[] cipher = Arrays.copyOfRange(enc, 4, 36);
        assertArrayEquals(plain, Arrays.copyOf(d.decryptData(cipher), plain.length));

        byte[] newKey = hex("00112233445566778899AABBCCDDEEFF");
        // The call with the new key as both arguments is refused. After the accepted update,
        // decrypting the old ciphertext no longer gives the plaintext, which shows the key
        // changed.
        assertFalse(d.updateWorkKey(newKey, newKey));
        assertTrue(d.updateWorkKey(hex("0123456789ABCDEFFEDCBA9876543210"), newKey));
        assertFalse(Arrays.equals(plain, Arrays.copyOf(d.decryptData(cipher), plain.length)));
    }

    @Test
    public void deviceInfoNeedsAllFields() {
        // The 14 buffers total 184 bytes, and field 2 must come back as the 16-byte string checked
        // below.
        int[] sizes = {1, 1, 16, 20, 20, 20, 64, 2, 20, 16, 1, 1, 1, 1};
        byte[][] info = new byte[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            info[i] = new byte[sizes[i]];
        }
        assertEquals(0, d.readDeviceInfo(info));
        assertEquals("MP00202612170001", new String(info[2], StandardCharsets.US_ASCII));
        // A 100-byte reply cannot fill the 184 bytes of fields, so readDeviceInfo returns -1.
        device.infoBytes = 100;
        assertEquals(-1, d.readDeviceInfo(info));
    }

    @Test
    public void frameEncodeParseAndCrc() throws Exception {
        // Fixes the CRC variant by its result on the check string "123456789".
        assertEquals("29B1", toHex(CrcUtil.calcCrc("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9)));

        Frame f = new Frame().setData((byte) 0xD1, (byte) 0xD2).setPayload((byte) 0x07);
        f.setTrailer(f.checksum());
        // The 22 hex digits are 11 bytes, the frame after its 040404 prefix, and the CRC covers
        // exactly those bytes.
        byte[] crc = CrcUtil.calcCrc(hex("0002000005000" + "2D1D20703"), 0, 11);
        assertEquals("04040400020000050002D1D20703" + toHex(crc), toHex(f.encode()));
        // The other arguments are passed as null. The parsed frame's own checksum must equal the
        // trailer it read.
        Frame back = ReaderSession.readFrame(null, new DataInputStream(new ByteArrayInputStream(f.encode())), null);
        assertArrayEquals(new byte[]{7}, back.getPayload());
        assertArrayEquals(new byte[]{(byte) 0xD1, (byte) 0xD2}, back.data);
        assertArrayEquals(back.checksum(), back.trailer);

        Frame m1 = new Frame().setMode((byte) 1).setPayload((byte) 0, (byte) 9);
        // Only the first 26 hex digits, 13 bytes, are compared, and mode 1 appears as the byte 01
        // after the 0000 field.
        assertEquals("0404040002000004010200" + "0903", toHex(m1.encode()).substring(0, 26));
    }

    @Test
    public void channelDropsBadCrcAndSilentDevice() throws Exception {
        // The peer answers the first request with a frame whose trailer 1234 is not its checksum.
        // It then accepts a second connection and stays silent for 1 s.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    Frame r = new Frame().setData((byte) 0xD1, (byte) 0xD2).setPayload((byte) 0);
                    r.setTrailer((byte) 0x12, (byte) 0x34);
                    // Reading the request first makes the reply follow the sent frame.
                    s.getInputStream().read(new byte[64]);
                    OutputStream out = s.getOutputStream();
                    out.write(r.encode());
                    out.flush();
                    Socket silent = ss.accept();
                    Thread.sleep(1000);
                    silent.close();
                } catch (Exception ignored) {
                }
            });
            peer.start();
            CardChannel c = new CardChannel(new ReaderSettings());
            c.connect("127.0.0.1", ss.getLocalPort());
            // A 300 ms timeout makes the channel give up on the silent peer before the peer closes
            // it at 1000 ms, and within the 1500 ms bound.
            c.timeout = 300;
            Frame stop = new Frame().setData((byte) 0xD1, (byte) 0xD2).setPayload((byte) 7);
            stop.setTrailer(stop.checksum());
            assertNull(c.send(stop));
            long t0 = System.currentTimeMillis();
            assertNull(c.send(stop));
            assertTrue(System.currentTimeMillis() - t0 < 1500);
            peer.join(3000);
        }
    }
}
