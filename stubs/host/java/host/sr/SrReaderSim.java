// Stand-in for an SR ID card reader (the device behind USB OTG, a serial port or Bluetooth): its
// frame logic, 55 AA | LEN(2 LE) | TYPE | FLAG | DATA | CHK, one reply frame of the same type per
// command. It holds an ID card (SrIdCard) and a SIM card (host.sim.SimCard) in its contact slot:
// 0x90 opens the ID card (data: its id, application data and protocol info), 0xA4/0xA5 relay
// the data to the ID card, 0x91 closes it, 0x11/0x12/0x13 power the SIM on, send it an APDU, power
// it off, 0xF1/0xF3/0xF2 do the same for the slot named by the first data byte (0 SIM, 2 NFC card:
// always empty, 3 ID card), 0x26 and 0x28 give version and serial number. A missing or unpowered card, or an
// unknown command, is answered with flag 1 and no data. A plain class (request bytes in, reply
// bytes out) so every transport stand-in can wrap it.
package host.sr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import host.FrameDevice;
import host.sim.SimCard;

public class SrReaderSim implements FrameDevice {
    public volatile SrIdCard idCard;
    /** The SIM card in the contact slot. */
    public volatile SimCard simCard;
    /** When true the reader answers nothing (a hung reader). */
    public volatile boolean mute;
    /** Types of the commands received, in order. */
    public final List<Integer> commands = new ArrayList<>();

    private final boolean[] powered = new boolean[4];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public SrReaderSim(SrIdCard idCard, SimCard simCard) {
        this.idCard = idCard;
        this.simCard = simCard;
    }

    /** Takes bytes as they come off the link; returns the replies of the frames they complete. */
    public synchronized List<byte[]> receive(byte[] data, int offset, int len) {
        pending.write(data, offset, len);
        List<byte[]> replies = new ArrayList<>();
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (true) {
            while (start + 1 < buf.length && (buf[start] != 0x55 || buf[start + 1] != (byte) 0xAA)) {
                start++;
            }
            if (buf.length - start < 4) {
                break;
            }
            int n = ((buf[start + 2] & 0xFF) | (buf[start + 3] & 0xFF) << 8) + 5;
            if (buf.length - start < n) {
                break;
            }
            byte[] reply = handle(Arrays.copyOfRange(buf, start, start + n));
            if (reply != null) {
                replies.add(reply);
            }
            start += n;
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
        return replies;
    }

    /** The reply to one whole command frame, or null when the reader stays silent. */
    public synchronized byte[] handle(byte[] request) {
        if (mute || request.length < 7) {
            return null;
        }
        int type = request[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(request, 6, request.length - 1);
        commands.add(type);
        switch (type) {
            case 0x90: {
                SrIdCard c = idCard;
                if (c == null || !c.present) {
                    return frame(type, 1, new byte[0]);
                }
                ByteArrayOutputStream open = new ByteArrayOutputStream();
                open.write(c.id, 0, c.id.length);
                open.write(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x71, 0x71}, 0, 7);
                powered[3] = true;
                return frame(type, 0, open.toByteArray());
            }
            case 0x91:
                powered[3] = false;
                return frame(type, 0, new byte[0]);
            case 0xA4:
            case 0xA5:
                return answer(type, 3, data, false);
            case 0x11:
                return powerOn(type, 0);
            case 0x12:
                return answer(type, 0, data, true);
            case 0x13:
                powered[0] = false;
                return frame(type, 0, new byte[0]);
            case 0xF1:
                return data.length == 1 && slot(data[0]) >= 0 ? powerOn(type, data[0]) : frame(type, 1, new byte[0]);
            case 0xF2:
                if (data.length == 1 && slot(data[0]) >= 0) {
                    powered[data[0]] = false;
                }
                return frame(type, 0, new byte[0]);
            case 0xF3:
                return data.length > 1 && slot(data[0]) >= 0
                        ? answer(type, data[0], Arrays.copyOfRange(data, 1, data.length), true) : frame(type, 1, new byte[0]);
            case 0x26:
                return frame(type, 0, "V1.0".getBytes(StandardCharsets.US_ASCII));
            case 0x28:
                return frame(type, 0, "A00FB2001A".getBytes(StandardCharsets.US_ASCII));
            default:
                return frame(type, 1, new byte[0]);
        }
    }

    private static int slot(byte b) {
        return b == 0 || b == 2 || b == 3 ? b : -1;
    }

    private Function<byte[], byte[]> card(int slot) {
        SimCard sim = slot == 0 ? simCard : null;
        if (slot != 3) {
            return sim == null ? null : sim::transmit;
        }
        SrIdCard c = idCard;
        return c == null || !c.present ? null : c::answer;
    }

    private byte[] powerOn(int type, int slot) {
        if (card(slot) == null) {
            return frame(type, 1, new byte[0]);
        }
        powered[slot] = true;
        return frame(type, 0, slot == 3 ? idCard.id : simCard.atr());
    }

    private byte[] answer(int type, int slot, byte[] apdu, boolean needsPower) {
        Function<byte[], byte[]> c = card(slot);
        byte[] a = c == null || (needsPower && !powered[slot]) || apdu.length == 0 ? null : c.apply(apdu);
        return a == null || a.length == 0 ? frame(type, 1, new byte[0]) : frame(type, 0, a);
    }

    /** One reply frame, checksum = XOR of type, flag and data. */
    public static byte[] frame(int type, int flag, byte[] data) {
        byte[] b = new byte[data.length + 7];
        b[0] = 0x55;
        b[1] = (byte) 0xAA;
        b[2] = (byte) (data.length + 2);
        b[3] = (byte) ((data.length + 2) >> 8);
        b[4] = (byte) type;
        b[5] = (byte) flag;
        System.arraycopy(data, 0, b, 6, data.length);
        byte cs = (byte) (type ^ flag);
        for (byte x : data) {
            cs ^= x;
        }
        b[b.length - 1] = cs;
        return b;
    }
}
