/*
 * Declares the byte-array request/response hooks for reading, authenticating and opening an
 * identity card, plus callbacks for errors, reader settings, context and success.
 */
package com.renletro.card2;

import android.content.Context;

import com.renletro.bluetooth.ReaderSettings;
import com.renletro.icardreader.model.IdentityCardZ;

public interface CardCallback {

    byte[] readInfo(byte[] request);

    void handlerError(int code);

    //获取厂商信息
    ReaderSettings getManagerInfo();

    byte[] authId(byte[] request);

    void readIDSuccess(IdentityCardZ identityCard);

    //获取上下文
    Context getmContext();

    byte[] openId();
}
