/*
 * Runs SerialPort2 against a device object registered at /dev/ttyGS0. The happy path goes open,
 * init, send, read and close. The failure paths check which calls throw and which text their
 * messages carry: a read that times out, a negative timeout, null data, an unsupported data-bit
 * count, a second close, a send after close and an open with the device unplugged. expectFailure
 * is shared with BarcodeScannerTest.
 */
package com.renletro.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renletro.hex.HexUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SerialDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SerialPort2Test {
    final SerialDeviceStandIn device = new SerialDeviceStandIn("/dev/ttyGS0");
    final SerialPort2 port = new SerialPort2(RuntimeEnvironment.getApplication());

    @After
    public void unplug() {
        // Unplugs the device after every test.
        device.unplug();
    }

    @Test
    public void opensInitsSendsReadsAndCloses() throws Exception {
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.sendData(new byte[]{(byte) 0xA1, 0x02}));
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x02}, device.received());
        // the device is a loopback plug: the bytes come back, then what it sends itself
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x02}, port.readData(500));
        device.send(new byte[]{0x55});
        assertArrayEquals(new byte[]{0x55}, port.readData(500));
        assertTrue(port.close());
        // Closing the port also closes the underlying device.
        assertFalse(port.device.isOpened());
    }

    @Test
    public void failuresAndArgumentChecks() throws Exception {
        port.open();
        long start = System.currentTimeMillis();
        // With nothing to read, readData waits the whole 100 ms before throwing, which the
        // elapsed-time check confirms.
        expectFailure(() -> port.readData(100), "");
        assertTrue(System.currentTimeMillis() - start >= 100);
        expectFailure(() -> port.readData(-1), "timeout");
        expectFailure(() -> port.sendData(null), "data");
        expectFailure(() -> port.init(9600, (byte) 9, (byte) 1, (byte) 0, false), "ttyInit");
        port.close();
        // A second close and a send on the closed port both throw.
        expectFailure(() -> port.close(), "");
        expectFailure(() -> port.sendData(HexUtils.intToBytes(1)), "");
        device.unplug();
        expectFailure(() -> port.open(), "ttyOpen");
    }

    /**
     * Lets lambdas throw checked exceptions and return a value, so void and value-returning calls
     * both fit.
     */
    interface Call {
        Object run() throws Exception;
    }

    /**
     * Passes only if run throws an Exception whose message contains text, and "" accepts any
     * message. fail() throws AssertionError, which is not an Exception, so the catch cannot
     * swallow it.
     */
    static void expectFailure(Call call, String text) {
        try {
            call.run();
            fail("no exception");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
