package com.samsung.magnet.constants;

/**
 * Values shared by the Magnet agent and the Magnet service.
 */
public class ServiceConstants {

    /**
     * SDK versions the service accepts; the agent announces the first one when it binds.
     */
    public static final int[] SUPPORTED_SDK_VERSIONS = { 2 };

    /**
     * Node and core events reported by the channel manager to the service.
     */
    public enum ServiceEvent {
        JOIN, LEAVE, LISTENING, PEERS, NO_PEERS
    }
}
