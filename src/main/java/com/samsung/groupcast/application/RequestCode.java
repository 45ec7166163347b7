/*
 * Request codes for startActivityForResult, so the results can be told apart. Each code is BASE
 * plus a distinct offset, and offset 6 is not used.
 */
package com.samsung.groupcast.application;

public final class RequestCode {

    /**
     * 0x10000 is 65536, so the codes run from 65537 to 65546.
     */
    private static final int BASE = 0x10000;

    /* Activity startActivityForResult */

    public static final int OUT_OF_BOX                   = BASE + 1;
    public static final int DOCUMENT_PICKER              = BASE + 2;

    public static final int FIRST_PREFERENCE_IMAGE_PICKER    = BASE + 3;
    public static final int SECOND_PREFERENCE_IMAGE_PICKER   = BASE + 4;
    public static final int LAST_PREFERENCE_IMAGE_PICKER     = BASE + 5;

    public static final int SNOTE_PICKER                     = BASE + 7;
    public static final int MUSIC_LIVE_SHARE_PICKER          = BASE + 8;
    public static final int PLAY_GAME_PICKER                 = BASE + 9;
    public static final int TAKING_PHOTO_PICKER              = BASE + 10;

}
