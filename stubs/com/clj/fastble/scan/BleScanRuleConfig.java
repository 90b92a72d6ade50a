/* Stand-in for the FastBle library (not served), over android.bluetooth: only the members this app calls, written from its callers. */
package com.clj.fastble.scan;

import java.util.UUID;

/** What a scan looks for (services, names, address) and how long it runs. */
public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzyName;
    private String deviceMac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public UUID[] getServiceUuids() { return serviceUuids; }
    public String[] getDeviceNames() { return deviceNames; }
    public boolean isFuzzyName() { return fuzzyName; }
    public String getDeviceMac() { return deviceMac; }
    public boolean isAutoConnect() { return autoConnect; }
    public long getScanTimeOut() { return scanTimeOut; }

    /** True when the device passes the name and address parts of the rule. */
    public boolean matches(String mac, String name) {
        if (deviceMac != null && deviceMac.length() > 0 && !deviceMac.equalsIgnoreCase(mac)) return false;
        if (deviceNames == null) return true;
        boolean any = false;
        for (String wanted : deviceNames) {
            if (wanted == null || wanted.length() == 0) continue;
            any = true;
            if (name != null && (fuzzyName ? name.contains(wanted) : name.equals(wanted))) return true;
        }
        return !any;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzyName = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long millis) {
            config.scanTimeOut = millis;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
