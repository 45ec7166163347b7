/*
 * Holds shared string constants: keys for the chosen access point, the group name, the password
 * and the hotspot state, plus resource paths for welcome videos for phone or tablet, portrait or
 * landscape, plain or blurred.
 */
package com.samsung.groupcast.application.start;

public class GroupProfile {
    public static final String AP_NAME_CHOOSEN = "AP_NAME";
    public static final String GROUP_NAME_ENTERED = "GROUP_NAME";
    public static final String PASSWORD_ENTERED = "PASSWORD";
    public static final String GC_HOTSPOT_TURNED_ON = "GC_HOTSPOT_TURNED_ON";
    
    /**
     * GP_RAW_VIDEO and GP_RAW_VIDEO_BLUR hold the same path, so both portrait phone variants
     * resolve to one resource.
     */
    public static final String GP_RAW_VIDEO = "/raw/group_play_welcome";
    public static final String GP_RAW_VIDEO_BLUR = "/raw/group_play_welcome";
    public static final String GP_RAW_LAND_VIDEO = "/raw/group_play_land";
    public static final String GP_RAW_LAND_VIDEO_BLUR = "/raw/group_play_land_blur";
    public static final String GP_TABLET_RAW_VIDEO = "/raw/group_play_n1_portrait";
    public static final String GP_TABLET_RAW_VIDEO_BLUR = "/raw/group_play_n1_portrait_blur";
    public static final String GP_TABLET_RAW_LAND_VIDEO = "/raw/group_play_n1_land";
    public static final String GP_TABLET_RAW_LAND_VIDEO_BLUR = "/raw/group_play_n1_land_blur";
}
