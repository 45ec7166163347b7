/*
 * Holds the permission name that guards every GroupPlay broadcast.
 */
package com.samsung.groupcast;

public final class Manifest {
    public static final class permission {
        public static final String GROUPPLAY="com.samsung.groupcast.permission.GROUPPLAY";
    }
}
