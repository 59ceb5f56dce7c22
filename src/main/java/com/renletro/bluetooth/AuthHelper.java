package com.renletro.bluetooth;

/**
 * The credential pre-check under the name the NFC reader uses; see SamService.authorize.
 */
public class AuthHelper {
    public static final AuthHelper INSTANCE = new AuthHelper();

    public int requestAuth(ReaderSettings settings) {
        return SamService.INSTANCE.authorize(settings);
    }
}
