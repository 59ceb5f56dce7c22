// Stand-in for the POS vendor EMV kernel (com.pos.sdk.emvcore.PosEmvCoreManager): a plain store of
// the terminal parameters, handed out and taken back as copies like the kernel does.
package com.pos.sdk.emvcore;

public class PosEmvCoreManager {
    private static PosEmvCoreManager instance;
    private PosEmvParam termPara;

    public static synchronized PosEmvCoreManager getDefault() {
        if (instance == null) {
            instance = new PosEmvCoreManager();
        }
        return instance;
    }

    /** Starts the kernel's parameter store once; 0 = ok. */
    public synchronized int EmvEnvInit() {
        if (termPara == null) {
            termPara = new PosEmvParam();
        }
        return 0;
    }

    public synchronized PosEmvParam EmvGetTermPara() {
        return termPara == null ? null : copy(termPara);
    }

    public synchronized int EmvSetTermPara(PosEmvParam param) {
        termPara = copy(param);
        return 0;
    }

    private static PosEmvParam copy(PosEmvParam p) {
        PosEmvParam c = new PosEmvParam();
        c.MerchName = p.MerchName.clone();
        return c;
    }
}
