package com.norsato.core.bluetooth;

import java.util.HashMap;

/**
 * A Bluetooth device the user has paired with the app, as stored by DataModule, with its
 * configuration properties (for example "stealth" and "fall_detect", valued "YES" or "NO").
 */
public class PairedDevice {
    private String mAddress;
    private String mName;
    private final HashMap<String, String> mProperties = new HashMap<>();
    private boolean mPropertiesLoaded = false;

    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = address; }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    /**
     * Returns null when the property was never set.
     */
    public String getProperty(String key) { return mProperties.get(key); }
    public void setProperty(String key, String value) { mProperties.put(key, value); }
    public boolean hasProperty(String key) { return mProperties.containsKey(key); }
    public void clearProperties() { mProperties.clear(); }

    public void setPropertiesLoaded(boolean loaded) { mPropertiesLoaded = loaded; }
}
