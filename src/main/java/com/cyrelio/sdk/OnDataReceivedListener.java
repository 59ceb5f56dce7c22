package com.cyrelio.sdk;

/**
 * Events a KT8003-style terminal pushes over Bluetooth (A5A5 frames): a card, a body temperature,
 * a QR code, or a temperature together with a QR code or a card. Each carries the frame's payload.
 */
public interface OnDataReceivedListener {
    void onCardReceived(byte[] content);

    void onTempReceived(byte[] content);

    void onQRCodeReceived(byte[] content);

    void onTempAndQRCodeReceived(byte[] content);

    void onTempAndCardReceived(byte[] content);
}
