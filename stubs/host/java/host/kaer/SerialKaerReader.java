// Stand-in for a Kaer-style reader on a serial line (host.serial.SerialReader): bytes written to
// the port go to the KaerReader, its replies come back on the port's input.
package host.kaer;

import java.io.IOException;

import host.serial.SerialReader;

public class SerialKaerReader extends SerialReader {
    public SerialKaerReader(KaerReader reader, String path) throws IOException {
        super(reader, path);
    }

    /** The default port path of the simulated serial reader. */
    public static String defaultPath() {
        return tmpPath("kaer-sim/ttyS1");
    }
}
