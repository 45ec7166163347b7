package com.samsung.magnet.service.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value properties of this node and of the remote nodes. On the wire a payload is the list
 * key0, value0, key1, value1, ...
 */
public class MagnetSharedProperties {

    private final Map<String, byte[]> mLocal = new HashMap<String, byte[]>();
    private final Map<String, Map<String, byte[]>> mRemote = new HashMap<String, Map<String, byte[]>>();

    /**
     * Returns the local value when nodename is null, else the value the node last sent.
     */
    public byte[] getProperty(String key, String nodename) {
        Map<String, byte[]> properties = nodename == null ? mLocal : mRemote.get(nodename);
        return properties == null ? null : properties.get(key);
    }

    /**
     * Stores a local property and returns the payload that announces it to the other nodes.
     */
    public byte[][] setProperty(String key, byte[] value) {
        mLocal.put(key, value);
        return new byte[][] { key.getBytes(), value };
    }

    public void parseRemoteProperties(String origin, byte[][] payload) {
        mRemote.remove(origin);
        parseRemoteProperty(origin, payload);
    }

    public void parseRemoteProperty(String origin, byte[][] payload) {
        Map<String, byte[]> properties = mRemote.get(origin);
        if (properties == null) {
            properties = new HashMap<String, byte[]>();
            mRemote.put(origin, properties);
        }
        for (int i = 0; i + 1 < payload.length; i += 2) {
            properties.put(new String(payload[i]), payload[i + 1]);
        }
    }

    public byte[][] payloadFromLocalProperties() {
        byte[][] payload = new byte[mLocal.size() * 2][];
        int i = 0;
        for (Map.Entry<String, byte[]> entry : mLocal.entrySet()) {
            payload[i++] = entry.getKey().getBytes();
            payload[i++] = entry.getValue();
        }
        return payload;
    }
}
