package com.renletro.config;

/**
 * Options of BLE connections, built with {@link Builder}.
 */
public class BleConfig {
    public boolean autoConnect;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public static class Builder {
        private boolean autoConnect;

        /** Whether the GATT connection waits for the device to come in range (connectGatt autoConnect). */
        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public BleConfig build() {
            BleConfig config = new BleConfig();
            config.autoConnect = autoConnect;
            return config;
        }
    }
}
