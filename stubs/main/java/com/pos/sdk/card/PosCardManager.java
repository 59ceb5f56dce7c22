// Stand-in for the WangPOS ("shengben") terminal SDK's card manager (com.pos.sdk.card.PosCardManager),
// only the members PosCardReader calls. The terminal's IC card slot is the Slot set in `slot` (the
// host's stand-in puts one there); with no slot the terminal has no card reader and open() fails.
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

public class PosCardManager {

    /** The terminal's card slot: the card in it powers on (ATR, null when empty) and answers APDUs. */
    public interface Slot {
        byte[] powerOn();

        void powerOff();

        byte[] transmit(byte[] apdu);
    }

    public interface EventListener {
        void onCardDetected(PosCardManager cm, int cardCategory);

        void onInfo(PosCardManager cm, int info, int extra);

        void onError(PosCardManager cm, int error, int extra);
    }

    public static volatile Slot slot;
    private static final PosCardManager instance = new PosCardManager();

    private volatile EventListener listener;
    private volatile boolean opened;
    private Thread detector;

    public static PosCardManager getDefault() {
        return instance;
    }

    /** 0 when the terminal's slot is there, -1 otherwise. */
    public synchronized int open(int mode, Object param) {
        if (slot == null) {
            return -1;
        }
        opened = true;
        return 0;
    }

    public void registerListener(EventListener l) {
        listener = l;
    }

    public void unregisterListener(EventListener l) {
        if (listener == l) {
            listener = null;
        }
    }

    /** Waits (on a thread of its own) up to timeoutMs for a card to power on, then tells the listener. */
    public synchronized void detectCard(Bundle mode, final int timeoutMs) {
        final int category = mode == null ? 0 : mode.getInt("picccard-mode");
        detector = new Thread(() -> {
            long end = System.currentTimeMillis() + timeoutMs;
            while (opened && System.currentTimeMillis() < end) {
                Slot s = slot;
                if (s != null && s.powerOn() != null) {
                    EventListener l = listener;
                    if (l != null) {
                        l.onCardDetected(this, category);
                    }
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            EventListener l = listener;
            if (opened && l != null) {
                l.onError(this, -1, 0);
            }
        }, "PosCardManager-detect");
        detector.setDaemon(true);
        detector.start();
    }

    public synchronized void close() {
        opened = false;
        if (detector != null) {
            detector.interrupt();
            detector = null;
        }
    }

    /** Powers the card on: 0 with a card in the slot, -1 without. */
    public int resetCard() {
        Slot s = slot;
        return opened && s != null && s.powerOn() != null ? 0 : -1;
    }

    public void removeCard(Bundle params) {
        Slot s = slot;
        if (s != null) {
            s.powerOff();
        }
    }

    /** Sends an APDU: rsp gets the data (null if none) and status the 2-byte status word; 0 ok, -1 no answer. */
    public int transmitApduToCard(byte[] apdu, int len, PosByteArray rsp, PosByteArray status) {
        Slot s = slot;
        byte[] answer = s == null ? null : s.transmit(java.util.Arrays.copyOf(apdu, len));
        if (answer == null || answer.length < 2) {
            return -1;
        }
        rsp.buffer = answer.length > 2 ? java.util.Arrays.copyOf(answer, answer.length - 2) : null;
        status.buffer = java.util.Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        return 0;
    }
}
