// Part of the reader stand-ins: a simulated reader's frame logic as every transport stand-in
// (USB, serial line, Bluetooth) reaches it.
package host;

import java.util.List;

public interface FrameDevice {
    /** Takes bytes the host wrote; returns the replies of the frames they complete, in order. */
    List<byte[]> receive(byte[] data, int offset, int len);
}
