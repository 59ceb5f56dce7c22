package com.landicorp.android.eptapi.device.beeper;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;

/**
 * The beeper of the POS device service, used when the terminal has no local beeper. Request
 * {@link RequestCode#BEEP}: [int frequency, int ms]; ms 0 stops the beep.
 */
public class BeepApi {
    private static final Logger logger = Logger.getLogger(BeepApi.class);
    private static final int DEFAULT_FREQUENCY = 4000;

    public BeepApi() {
    }

    public void beep(int frequency, int ms) {
        MasterController mc = MasterController.getInstance();
        Parcel param = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            param.writeInt(frequency);
            param.writeInt(ms);
            mc.request(mc.getDefaultAppName(), RequestCode.BEEP, param, reply);
            if (reply.dataAvail() > 0 && reply.readInt() != 0) {
                logger.warn("beep refused");
            }
        } catch (RequestException e) {
            logger.error("beep: " + e.getMessage());
        } finally {
            param.recycle();
            reply.recycle();
        }
    }

    public void beep(long ms) {
        beep(DEFAULT_FREQUENCY, (int) ms);
    }
}
