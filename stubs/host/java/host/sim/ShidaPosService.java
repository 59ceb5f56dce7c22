// Stand-in for the Shida POS service app (package com.start.smartpos, action
// com.start.smartpos.AIDL_SERVICE): the Binder that bindService hands over, answering the
// AidlService transaction (1 = the card slot service) and the ShidaService transactions of the slot
// (1 powerOn, 2 powerOff, 3 transmit) over a CardSlot.
package host.sim;

import android.os.Binder;
import android.os.Parcel;

public class ShidaPosService extends Binder {
    public static final String AIDL = "com.renletro.aidl.AidlService";
    public static final String SHIDA = "com.renletro.shida.ShidaService";

    public final CardSlot slot;
    private final Binder slotService = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(SHIDA);
            switch (code) {
                case 1:
                    reply.writeNoException();
                    reply.writeInt(slot.powerOn() != null ? 1 : 0);
                    return true;
                case 2:
                    slot.powerOff();
                    reply.writeNoException();
                    return true;
                case 3:
                    byte[] answer = slot.transmit(data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(answer);
                    return true;
                default:
                    return false;
            }
        }
    };

    public ShidaPosService(CardSlot slot) {
        this.slot = slot;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        data.enforceInterface(AIDL);
        reply.writeNoException();
        reply.writeStrongBinder(slotService);
        return true;
    }
}
