// Part of the uni-app host runner: starts the mPOS card device stand-in (host.mpos.MposDevice) on
// 127.0.0.1:16010, where CardChannel looks for it, and adds the '@' commands that put cards on it.
package host.at;

import host.Host;
import host.HostCommands;
import host.mpos.BankCard;
import host.mpos.MposDevice;
import host.sr.SrIdCard;

import java.util.LinkedHashMap;
import java.util.Map;

public class MposCommands implements HostCommands {
    private MposDevice device;

    @Override
    public void start(Host host) throws Exception {
        try {
            device = new MposDevice(16010);
        } catch (java.io.IOException busy) {
            device = new MposDevice();
            host.out().println("port 16010 busy: mPOS device on 127.0.0.1:" + device.port()
                    + ", CardDevice will not find it");
        }
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mpos", ": the mPOS device's state (port, cards, power, records, last command)");
        m.put("mpos-id", "on|off : put the sample resident ID card in the mPOS RF field, or take it off");
        m.put("mpos-bank", "rf|ic|swipe|off : put the sample bank card in the RF field or the IC slot, swipe it, or take cards off");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) {
        MposDevice d = device;
        synchronized (d) {
            switch (name) {
                case "mpos-id":
                    d.rfCard = "off".equals(args) ? null : SrIdCard.sample();
                    return d.rfCard == null ? "RF field empty" : "ID card in the RF field";
                case "mpos-bank":
                    switch (args) {
                        case "rf":
                            d.rfCard = BankCard.sample();
                            return "bank card in the RF field";
                        case "ic":
                            d.icCard = BankCard.sample();
                            return "bank card in the IC slot";
                        case "swipe":
                            d.swiped = BankCard.sample();
                            return "bank card swiped (read once)";
                        default:
                            d.rfCard = null;
                            d.icCard = null;
                            d.swiped = null;
                            return "no bank card";
                    }
                default:
                    return "mPOS device 127.0.0.1:" + d.port() + ", RF " + d.rfCard + (d.rfPowered ? " (powered)" : "")
                            + ", IC " + d.icCard + (d.icPowered ? " (powered)" : "") + ", records " + d.records.keySet()
                            + ", commands " + d.commands + ", last " + d.last;
            }
        }
    }
}
