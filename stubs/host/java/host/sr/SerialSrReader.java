// Stand-in for an SR ID card reader on a serial line (host.serial.SerialReader): bytes written to
// the port go to the SrReaderSim, its replies come back on the port's input.
package host.sr;

import java.io.IOException;

import host.serial.SerialReader;

public class SerialSrReader extends SerialReader {
    public SerialSrReader(SrReaderSim reader, String path) throws IOException {
        super(reader, path);
    }

    /** The default port path of the simulated SR serial reader. */
    public static String defaultPath() {
        return tmpPath("sr-sim/ttyS3");
    }
}
