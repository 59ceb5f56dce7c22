// Stand-in for the IC card slot of a POS terminal (WangPOS PosCardManager, Telpo SmartCardReader,
// Shida POS service): holds one card, which powers on (ATR) only while inserted.
package host.sim;

import com.pos.sdk.card.PosCardManager;
import com.telpo.tps550.api.reader.SmartCardReader;

public class CardSlot implements PosCardManager.Slot, SmartCardReader.Slot {
    public volatile SimCard card;
    public volatile boolean powered;

    public void insert(SimCard c) {
        card = c;
        powered = false;
    }

    public void remove() {
        card = null;
        powered = false;
    }

    @Override
    public byte[] powerOn() {
        SimCard c = card;
        powered = c != null;
        return c == null ? null : c.atr();
    }

    @Override
    public void powerOff() {
        powered = false;
    }

    /** The card's answer, null when there is no card or it is not powered. */
    @Override
    public byte[] transmit(byte[] apdu) {
        SimCard c = card;
        return c == null || !powered ? null : c.transmit(apdu);
    }
}
