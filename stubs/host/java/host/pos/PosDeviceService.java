// Stand-in for the POS terminal's device service (the process behind the Binder that
// com.landicorp.android.eptapi.service.MasterController reaches through the service manager).
// It keeps the state of a simulated LED digit display, FeliCa reader with one FeliCa card, fiscal
// module (a loopback link), beeper and Wi-Fi dock, answers the request codes from that state, and
// sends the FeliCa and dock-pair events to the app's listener binder.
package host.pos;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.service.MasterController;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosDeviceService extends Binder {
    public static final int OK = 0;
    public static final int ERRPARAM = 139;
    public static final int DEVICE_DISABLE = 141;
    public static final int DIGLED_OVERFLOW = 0x11;
    public static final int DIGLED_ERRDATA = 0x12;
    public static final int FELICA_NOTAGERR = 2;
    public static final int FELICA_PROTERR = 163;
    public static final int FELICA_NOCARD = 165;
    public static final int FISCAL_CONNECT_TIMEOUT = 110;
    public static final int FISCAL_NO_POWER = 145;
    /** Pair result when no dock answers. */
    public static final int DOCK_NOT_FOUND = 2;

    private static final Charset GBK = Charset.forName("GBK");
    private static final int MODE_TYPEF = 0x10;

    // LED digit display: line count = lineMax.length, light count = lightTypes.length
    public final int[] lineMax = {8, 6};
    public final String[] lines = {"", ""};
    public final int[] lightTypes = {1, 2, 1};
    public final int[] lightStatus = new int[3];

    // FeliCa card on the reader
    public boolean cardPresent = true;
    public byte[] idm = {0x01, 0x2E, 0x4C, (byte) 0xA1, 0x5B, 0x10, 0x22, 0x07};
    public final byte[] pmm = {0x03, 0x01, 0x4B, 0x02, 0x4F, 0x49, (byte) 0x93, (byte) 0xFF};
    public final Map<Integer, byte[]> blocks = new HashMap<>();
    public final Map<String, Integer> felicaMode = new HashMap<>();

    // fiscal modules: open, powered, bytes waiting to be read
    public final Map<String, Boolean> fiscalPowered = new HashMap<>();
    public final Map<String, ByteArrayOutputStream> fiscalLink = new HashMap<>();

    // beeper
    public int beepFrequency;
    public int beepMillis = -1;
    public int beepCount;

    // Wi-Fi dock
    public boolean dockPresent = true;
    public boolean dockPaired;
    public int pairActivityCalls;
    public final List<String> networks = new ArrayList<>();

    // apps: listener binder and installed events per package, task ids
    public final Map<String, IBinder> listenerBinders = new HashMap<>();
    public final Map<String, List<Integer>> installedEvents = new HashMap<>();
    public final Map<String, Integer> taskIds = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registers a new service with the service manager, where MasterController looks for it.
     * Robolectric's ServiceManager.addService does nothing, so the binder goes into its registry.
     */
    public static PosDeviceService install() {
        PosDeviceService s = new PosDeviceService();
        String name = MasterController.SERVICE_NAME;
        ShadowServiceManager.addBinderService(name, IInterface.class, () -> s);
        Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get(name), "cachedBinder", s);
        ShadowServiceManager.setServiceAvailability(name, true);
        return s;
    }

    @Override
    protected synchronized boolean onTransact(int tx, Parcel data, Parcel reply, int flags) throws RemoteException {
        String pkg = data.readString();
        switch (tx) {
            case MasterController.TX_REQUEST: {
                int code = data.readInt();
                request(code, data, reply);
                return true;
            }
            case MasterController.TX_ASYNC_REQUEST: {
                int code = data.readInt();
                int eventId = data.readInt();
                reply.writeInt(asyncRequest(pkg, code, eventId, data));
                return true;
            }
            case MasterController.TX_INSTALL_LISTENER: {
                int eventId = data.readInt();
                listenerBinders.put(pkg, data.readStrongBinder());
                installedEvents.computeIfAbsent(pkg, k -> new ArrayList<>()).add(eventId);
                return true;
            }
            case MasterController.TX_UNINSTALL_LISTENER: {
                List<Integer> events = installedEvents.get(pkg);
                if (events != null) {
                    events.remove(Integer.valueOf(data.readInt()));
                }
                return true;
            }
            case MasterController.TX_SET_TASK_ID:
                taskIds.put(pkg, data.readInt());
                return true;
            default:
                return super.onTransact(tx, data, reply, flags);
        }
    }

    private void request(int code, Parcel in, Parcel out) {
        switch (code) {
            case 3329: { // beep
                int f = in.readInt();
                int ms = in.readInt();
                if (ms < 0) {
                    out.writeInt(ERRPARAM);
                    return;
                }
                beepFrequency = f;
                beepMillis = ms;
                if (ms > 0) {
                    beepCount++;
                }
                out.writeInt(OK);
                return;
            }
            case 3587: { // digled display
                int line = in.readInt();
                in.readInt(); // dot position
                String text = gbk(in.createByteArray());
                in.readFloat();
                out.writeInt(showDigits(line, text));
                return;
            }
            case 3588: { // digled segments
                int line = in.readInt();
                int align = in.readInt();
                int[] seg = in.createIntArray();
                if (!validLine(line) || (align != 0x31 && align != 0x32 && align != 177 && align != 178)) {
                    out.writeInt(ERRPARAM);
                } else if (seg.length > lineMax[line - 1]) {
                    out.writeInt(DIGLED_OVERFLOW);
                } else {
                    lines[line - 1] = "seg" + Arrays.toString(seg);
                    out.writeInt(OK);
                }
                return;
            }
            case 3589: { // digled clear line
                in.readInt();
                int line = in.readInt();
                if (!validLine(line)) {
                    out.writeInt(ERRPARAM);
                    return;
                }
                lines[line - 1] = "";
                out.writeInt(OK);
                return;
            }
            case 3590: { // digled set light
                int n = in.readInt();
                int onOff = in.readInt();
                if (n < 1 || n > lightStatus.length || (onOff != 0 && onOff != 1)) {
                    out.writeInt(ERRPARAM);
                    return;
                }
                lightStatus[n - 1] = onOff;
                out.writeInt(OK);
                return;
            }
            case 3591: { // digled get light
                int n = in.readInt();
                if (n < 1 || n > lightStatus.length) {
                    out.writeInt(ERRPARAM);
                    return;
                }
                out.writeInt(OK);
                out.writeInt(lightStatus[n - 1]);
                return;
            }
            case 3592: // digled queries
                digledQuery(in, out);
                return;
            case 4353: { // felica open
                String dev = gbk(in.createByteArray());
                int mode = in.readInt();
                if (mode != 0x00 && mode != 0x08 && mode != MODE_TYPEF) {
                    out.writeInt(ERRPARAM);
                    return;
                }
                felicaMode.put(dev, mode);
                out.writeInt(OK);
                return;
            }
            case 4354: // felica close
                out.writeInt(felicaMode.remove(gbk(in.createByteArray())) == null ? DEVICE_DISABLE : OK);
                return;
            case 4359: { // felica command
                String dev = gbk(in.createByteArray());
                in.readInt(); // timeout
                byte[] cmd = in.createByteArray();
                ByteArrayOutputStream resp = new ByteArrayOutputStream();
                int err = felica(dev, cmd, resp);
                out.writeInt(err);
                if (err == OK) {
                    out.writeByteArray(resp.toByteArray());
                }
                return;
            }
            case 4361: { // felica parameter
                String dev = gbk(in.createByteArray());
                int item = in.readInt();
                if (!felicaMode.containsKey(dev)) {
                    out.writeInt(DEVICE_DISABLE);
                } else if (item < 12 || item > 19) {
                    out.writeInt(ERRPARAM);
                } else {
                    out.writeInt(OK);
                }
                return;
            }
            case 4609: // fiscal open
                fiscalPowered.put(gbk(in.createByteArray()), false);
                in.readInt(); // lamps
                out.writeInt(OK);
                return;
            case 4610: { // fiscal close
                String dev = gbk(in.createByteArray());
                fiscalLink.remove(dev);
                out.writeInt(fiscalPowered.remove(dev) == null ? DEVICE_DISABLE : OK);
                return;
            }
            case 4616: { // fiscal power
                String dev = gbk(in.createByteArray());
                int on = in.readInt();
                if (!fiscalPowered.containsKey(dev)) {
                    out.writeInt(DEVICE_DISABLE);
                    return;
                }
                fiscalPowered.put(dev, on == 1);
                if (on != 1) {
                    fiscalLink.remove(dev);
                }
                out.writeInt(OK);
                return;
            }
            case 4617: { // fiscal power state
                Boolean on = fiscalPowered.get(gbk(in.createByteArray()));
                if (on == null) {
                    out.writeInt(DEVICE_DISABLE);
                    return;
                }
                out.writeInt(OK);
                out.writeInt(on ? 1 : 0);
                return;
            }
            case 4611: { // fiscal read
                String dev = gbk(in.createByteArray());
                int err = fiscalReady(dev);
                if (err == OK) {
                    fiscalRead(dev, in.readInt(), out);
                } else {
                    out.writeInt(err);
                }
                return;
            }
            case 4612: { // fiscal write
                String dev = gbk(in.createByteArray());
                int err = fiscalReady(dev);
                if (err == OK) {
                    byte[] d = in.createByteArray();
                    fiscalLink.computeIfAbsent(dev, k -> new ByteArrayOutputStream()).write(d, 0, d.length);
                }
                out.writeInt(err);
                return;
            }
            case 4613: { // fiscal write then read
                String dev = gbk(in.createByteArray());
                int err = fiscalReady(dev);
                if (err != OK) {
                    out.writeInt(err);
                    return;
                }
                byte[] d = in.createByteArray();
                fiscalLink.computeIfAbsent(dev, k -> new ByteArrayOutputStream()).write(d, 0, d.length);
                fiscalRead(dev, in.readInt(), out);
                return;
            }
            case 0x1400: // dock
                dock(in, out);
                return;
            default:
                out.writeInt(ERRPARAM);
        }
    }

    private int asyncRequest(String pkg, int code, int eventId, Parcel in) {
        if (code == 4360) {
            String dev = gbk(in.createByteArray());
            in.readInt(); // timeout
            byte[] cmd = in.createByteArray();
            if (!felicaMode.containsKey(dev)) {
                return DEVICE_DISABLE;
            }
            ByteArrayOutputStream resp = new ByteArrayOutputStream();
            int err = felica(dev, cmd, resp);
            sendEvent(pkg, eventId, p -> {
                p.writeInt(err);
                p.writeByteArray(err == OK ? resp.toByteArray() : null);
                p.writeString(dev);
            });
            return OK;
        }
        if (code == 0x1400) {
            int sub = in.readInt();
            String docker = gbk(in.createByteArray());
            if (sub != 3 || !"WIFI".equals(docker)) {
                return ERRPARAM;
            }
            int result = dockPresent ? OK : DOCK_NOT_FOUND;
            dockPaired = dockPresent;
            sendEvent(pkg, eventId, p -> p.writeInt(result));
            return OK;
        }
        return ERRPARAM;
    }

    /** Sends [eventId][payload] to the package's listener binder, later, on the main thread. */
    private void sendEvent(String pkg, int eventId, java.util.function.Consumer<Parcel> payload) {
        handler.post(() -> {
            IBinder b = listenerBinders.get(pkg);
            List<Integer> events = installedEvents.get(pkg);
            if (b == null || events == null || !events.contains(eventId)) {
                return;
            }
            Parcel p = Parcel.obtain();
            Parcel r = Parcel.obtain();
            try {
                p.writeInt(eventId);
                payload.accept(p);
                p.setDataPosition(0);
                b.transact(1, p, r, 0);
            } catch (RemoteException e) {
                listenerBinders.remove(pkg);
            } finally {
                p.recycle();
                r.recycle();
            }
        });
    }

    private boolean validLine(int line) {
        return line >= 1 && line <= lineMax.length;
    }

    private int showDigits(int line, String text) {
        if (!validLine(line) || text == null) {
            return ERRPARAM;
        }
        int digits = 0;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c) || c == '-' || c == ' ') {
                digits++;
            } else if (c != '.') {
                return DIGLED_ERRDATA;
            }
        }
        if (digits > lineMax[line - 1]) {
            return DIGLED_OVERFLOW;
        }
        lines[line - 1] = text;
        return OK;
    }

    private void digledQuery(Parcel in, Parcel out) {
        switch (in.readInt()) {
            case 1: // line number
                out.writeInt(OK);
                out.writeInt(lineMax.length);
                return;
            case 2: // light number
                out.writeInt(OK);
                out.writeInt(lightTypes.length);
                return;
            case 3: { // line max
                int line = in.readInt();
                if (!validLine(line)) {
                    out.writeInt(ERRPARAM);
                    return;
                }
                out.writeInt(OK);
                out.writeInt(lineMax[line - 1]);
                return;
            }
            case 4: { // light types
                int n = Math.min(in.readInt(), lightTypes.length);
                out.writeInt(OK);
                out.writeInt(n);
                out.writeIntArray(Arrays.copyOf(Arrays.copyOf(lightTypes, n), 32));
                return;
            }
            default:
                out.writeInt(ERRPARAM);
        }
    }

    /**
     * Runs a FeliCa frame [len][code][...] against the card: Polling (0x00), Read Without
     * Encryption (0x06) and Write Without Encryption (0x08) of 16-byte blocks.
     */
    private int felica(String dev, byte[] cmd, ByteArrayOutputStream resp) {
        Integer mode = felicaMode.get(dev);
        if (mode == null) {
            return DEVICE_DISABLE;
        }
        if (mode != MODE_TYPEF || !cardPresent) {
            return FELICA_NOCARD;
        }
        if (cmd == null || cmd.length < 2 || (cmd[0] & 0xFF) != cmd.length) {
            return FELICA_PROTERR;
        }
        int code = cmd[1] & 0xFF;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(code + 1);
        body.write(idm, 0, 8);
        if (code == 0x00) {
            body.write(pmm, 0, 8);
        } else if (code == 0x06 || code == 0x08) {
            if (cmd.length < 11 || !Arrays.equals(Arrays.copyOfRange(cmd, 2, 10), idm)) {
                return FELICA_NOTAGERR;
            }
            int pos = 11 + 2 * (cmd[10] & 0xFF);
            if (pos >= cmd.length) {
                return FELICA_PROTERR;
            }
            int count = cmd[pos++] & 0xFF;
            int[] numbers = new int[count];
            for (int i = 0; i < count; i++) {
                if (pos + 1 >= cmd.length) {
                    return FELICA_PROTERR;
                }
                if ((cmd[pos] & 0x80) != 0) {
                    numbers[i] = cmd[pos + 1] & 0xFF;
                    pos += 2;
                } else {
                    numbers[i] = (cmd[pos + 1] & 0xFF) | (cmd[pos + 2] & 0xFF) << 8;
                    pos += 3;
                }
            }
            body.write(0);
            body.write(0);
            if (code == 0x06) {
                body.write(count);
                for (int n : numbers) {
                    byte[] b = blocks.getOrDefault(n, new byte[16]);
                    body.write(b, 0, 16);
                }
            } else {
                if (cmd.length != pos + 16 * count) {
                    return FELICA_PROTERR;
                }
                for (int i = 0; i < count; i++) {
                    blocks.put(numbers[i], Arrays.copyOfRange(cmd, pos + 16 * i, pos + 16 * i + 16));
                }
            }
        } else {
            return FELICA_PROTERR;
        }
        resp.write(body.size() + 1);
        resp.write(body.toByteArray(), 0, body.size());
        return OK;
    }

    private int fiscalReady(String dev) {
        Boolean on = fiscalPowered.get(dev);
        return on == null ? DEVICE_DISABLE : on ? OK : FISCAL_NO_POWER;
    }

    /** Writes [error][bytes] with up to size bytes waiting on the link. */
    private void fiscalRead(String dev, int size, Parcel out) {
        ByteArrayOutputStream link = fiscalLink.get(dev);
        if (size <= 0) {
            out.writeInt(ERRPARAM);
            return;
        }
        if (link == null || link.size() == 0) {
            out.writeInt(FISCAL_CONNECT_TIMEOUT);
            return;
        }
        byte[] all = link.toByteArray();
        int n = Math.min(size, all.length);
        link.reset();
        link.write(all, n, all.length - n);
        out.writeInt(OK);
        out.writeByteArray(Arrays.copyOf(all, n));
    }

    private void dock(Parcel in, Parcel out) {
        int sub = in.readInt();
        String docker = gbk(in.createByteArray());
        if (!"WIFI".equals(docker)) {
            out.writeInt(ERRPARAM);
            return;
        }
        if (sub == 4) {
            String ssid = gbk(in.createByteArray());
            if (ssid == null || ssid.isEmpty()) {
                out.writeInt(ERRPARAM);
                return;
            }
            networks.add(ssid);
            out.writeInt(OK);
        } else if (sub == 5) {
            pairActivityCalls++;
            out.writeInt(OK);
        } else {
            out.writeInt(ERRPARAM);
        }
    }

    private static String gbk(byte[] b) {
        return b == null ? null : new String(b, GBK);
    }
}
