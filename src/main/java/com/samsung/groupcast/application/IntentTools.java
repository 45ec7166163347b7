package com.samsung.groupcast.application;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class IntentTools {

    /**
     * Log tag from Logger.getTag. It is used for the warning written when an Intent has no
     * recognised send action.
     */
    private static final String TAG = Logger.getTag( IntentTools.class );

    /**
     * Older private send action names. isSendIntent and isSendMultipleIntent still accept them
     * next to the current private and platform actions, so removing one stops Intents with that
     * action from being read.
     */
    public static final String            ACTION_LEGACY_PRIVATE_SEND          = "com.samsung.allshare.presenter.action.SEND";
    public static final String            ACTION_LEGACY_PRIVATE_SEND_MULTIPLE = "com.samsung.allshare.presenter.action.SEND_MULTIPLE";

    public static final String            ACTION_PRIVATE_SEND                 = "com.samsung.groupcast.SEND";
    public static final String            ACTION_PRIVATE_SEND_MULTIPLE        = "com.samsung.groupcast.SEND_MULTIPLE";

    /**
     * getSharedUrisFromIntent treats this action like a single send and reads one Uri from
     * EXTRA_STREAM.
     */
    public static final String            ACTION_SEND_MUSIC_FROM_MUSIC_PLAYER           ="com.samsung.groupcast.action.SEND_MUSIC_FOR_DJ_MODE";
    /**
     * getSharedUrisFromIntent treats this action like a send-multiple and reads a Uri list from
     * EXTRA_STREAM.
     */
    public static final String            ACTION_SEND_MULTIPE_MUSIC_FROM_MUSIC_PLAYER   ="com.samsung.groupcast.action.SEND_MULTIPLE_MUSIC_FOR_DJ_MODE";
    /**
     * Only isSendVideoIntent checks this action. getSharedUrisFromIntent does not match it and
     * returns an empty list for it.
     */
    public static final String            ACTION_SEND_VIDEO_FROM_VIDEO_PLAYER           ="com.samsung.groupcast.action.SEND_VIDEO_FROM_VIDEO_PLAYER";
    public static final String            ACTION_SCONNECT                               ="com.samsung.groupcast.action.SCONNECT";

    public static final String            ACTION_PACKAGE_NAME                 = "com.samsung.groupcast";

    public static final String            ACTION_PREFERRED_GALLERY_MULTIPLE_SELECTION = "android.intent.action.MULTIPLE_PICK";

    public static final String            EXTRA_PREFERRED_GALLERY_CONTENT_TYPE_KEY    = "local-only";
    /**
     * getFirstImagePickerIntent puts this key as a boolean true.
     */
    public static final String            EXTRA_PREFERRED_GALLERY_IDENTIFIER_KEY      = "from-groupCast";

    /**
     * getSecondImagePickerIntent puts this key and the next one, both as boolean true.
     */
    public static final String            EXTRA_PREFERRED_FALLBACK_GALLERY_PICK_TYPE_KEY = "multi-pick";
    public static final String            EXTRA_PREFERRED_FALLBACK_GALLERY_IDENTIFIER_KEY = "from-photowall";

    public static final String            PREFERRED_ENHANCED_GALLERY_PACKAGE_NAME     = "com.sec.android.gallery3d";
    public static final String            PREFERRED_ENHANCED_GALLERY_CLASS_NAME       = PREFERRED_ENHANCED_GALLERY_PACKAGE_NAME + ".app.Gallery";
    public static final String            PREFERRED_FALLBACK_GALLERY_PACKAGE_NAME     = "com.android.sec.gallery3d";

    public static final String            ACTION_MYFILES_SINGLE_SELECTION         = "com.sec.android.app.myfiles.PICK_DATA";
    public static final String            ACTION_MYFILES_MULTIPLE_SELECTION       = "com.sec.android.app.myfiles.PICK_DATA_MULTIPLE";

    public static final String            EXTRA_MYFILES_CONTENT_TYPE_KEY          = "CONTENT_TYPE";
    public static final String            EXTRA_MYFILES_INITIAL_FOLDER_KEY        = "FOLDERPATH";
    /**
     * This value is read once, when the class is first loaded, so it does not follow a storage
     * path that changes later in the process.
     */
    public static final String            EXTRA_MYFILES_INITIAL_FOLDER            = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();


    public static final String            ACTION_SAMSUNGAPPS_SELECTION            = "com.sec.android.app.samsungapps";
    public static final String            EXTRA_SAMSUNG_APP_INSTALL_URL           = "http://apps.samsung.com/mw/apps311.as"; // GalaxyApps application url


    public static final String            ACTION_SNOTE_SINGLE_SELECTION           = "android.intent.action.SNOTE_GET_CONTENTS";
    public static final String            EXTRA_SNOTE_APP_NAME_KEY                = "app_name";
    public static final String            EXTRA_SNOTE_RETURN_TYPE_KEY             = "ReturnType";
    public static final String            EXTRA_SNOTE_APP_NAME                    = "All_Share";
    public static final String            EXTRA_SNOTE_RETURN_TYPE                 = "Imageonly";


    public static final String            ACTION_MUSIC_SHARE_SERVER                           = "com.sec.android.app.mediasync.Launch";
    public static final String            ACTION_MUSIC_SHARE_RECEIVER                         = "com.sec.musicliveshare.receiver";
    public static final String            EXTRA_MUSIC_SHARE_CHANNEL_ID                        = "music_channel_id";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_WIFI_SSID                    = "wifi_ssid";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_WIFI_PASSWD                  = "wifi_passwd";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_WIFI_BSSID                   = "wifi_bssid";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_LIST                         = "PlayList";

    public static final String            EXTRA_MUSIC_SHARE_PLAY_GROUPID                      = "GroupId";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_DEVICENAME                   = "DeviceName";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_FROM                         = "From";
    public static final String            EXTRA_MUSIC_SHARE_PLAY_PACKAGE                      = "com.sec.android.app.musicplayer";

    public static final String            EXTRA_CHINAURL_URL                                  = "http://www.allshareplay.cn/groupplay/android/";
    public static final String            EXTRA_GROBAL_URL                                    = "http://m.allshareplay.com/groupplay/android/";
    public static final String            EXTRA_INFO_FROM_GROUPPLAY_NETIF                     = "netIF";

    /**
     * Never returns null. A null Intent, an unrecognised action or a missing EXTRA_STREAM each
     * give an empty list. The single-item actions are tested first. For example, ACTION_SEND with
     * one Uri gives a one-element list, and ACTION_SEND_MULTIPLE with three Uris gives those three
     * in the same order.
     */
    public static ArrayList<Uri> getSharedUrisFromIntent( Intent data ) {

        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        if ( data != null ) {
            if ( IntentTools.isSendIntent( data ) || IntentTools.isSendDJModeIntent(data)) {
                Uri imageUri = (Uri) data.getParcelableExtra( Intent.EXTRA_STREAM );
                if ( imageUri != null ) {
                    imageUris.add( imageUri );
                }
            } else if ( IntentTools.isSendMultipleIntent( data ) || IntentTools.isSendMultipleDJModeIntent( data ) ) {
                // The Uris are added to a new ArrayList, so adding to or removing from the
                // returned list leaves the Intent's extra list as it is.
                ArrayList<Uri> streamImageUris = data.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
                if ( streamImageUris != null ) {
                    imageUris.addAll( streamImageUris );
                }
            } else {
                // This branch is also taken when the Intent has no action. Logger.w logs on every
                // build, so this warning is never filtered out.
                Logger.w( TAG, "Intent action is not a send or send multiple action. No content found." );
            }
        }

        return imageUris;

    }

    /**
     * Changes the given Intent in place, so a later getSharedUrisFromIntent on the same Intent
     * returns an empty list. A null Intent, or one without EXTRA_STREAM, is left as it is.
     */
    public static void ClearShareViaExtrasFromIntent( Intent data ) {
        if ( data != null && data.hasExtra( Intent.EXTRA_STREAM ) ) {
            data.removeExtra( Intent.EXTRA_STREAM );
        }
    }

    public static boolean isSendIntent( Intent intent ) {

        boolean isSend = false;

        if ( intent != null ) {
            String action = intent.getAction();
            // equals is called on the constants, so a null action gives false instead of throwing.
            isSend = ACTION_PRIVATE_SEND.equals( action ) || ACTION_LEGACY_PRIVATE_SEND.equals( action ) || Intent.ACTION_SEND.equals( action );
        }

        return isSend;

    }

    public static boolean isSendMultipleIntent( Intent intent ) {

        boolean isSendMultiple = false;

        if ( intent != null ) {
            String action = intent.getAction();
            // Same null handling as isSendIntent: equals is called on the constants, so a null
            // Intent or a null action gives false.
            isSendMultiple = ACTION_PRIVATE_SEND_MULTIPLE.equals( action ) || ACTION_LEGACY_PRIVATE_SEND_MULTIPLE.equals( action ) || Intent.ACTION_SEND_MULTIPLE.equals( action );
        }

        return isSendMultiple;

    }

    public static boolean isSendDJModeIntent( Intent intent ) {

        boolean isSendDJModeAction = false;

        if ( intent != null ) {
            String action = intent.getAction();
            // Matches only the single music action. The multiple-item form is tested by
            // isSendMultipleDJModeIntent.
            isSendDJModeAction = ACTION_SEND_MUSIC_FROM_MUSIC_PLAYER.equals(action);
        }
        return isSendDJModeAction;
    }

    public static boolean isSendMultipleDJModeIntent( Intent intent ) {

        boolean isSendMultipleDJModeAction = false;

        if ( intent != null ) {
            String action = intent.getAction();
            isSendMultipleDJModeAction = ACTION_SEND_MULTIPE_MUSIC_FROM_MUSIC_PLAYER.equals(action);
        }
        return isSendMultipleDJModeAction;
    }

    public static boolean isSendVideoIntent( Intent intent ) {
        // This check is separate from the send predicates, so callers must test it on its own.
        return intent != null && ACTION_SEND_VIDEO_FROM_VIDEO_PLAYER.equals(intent.getAction());
    }

    /**
     * A start from Sconnect; it may carry the BSSID of the group to join.
     */
    public static boolean isSendSconnectIntent( Intent intent ) {
        return intent != null && ACTION_SCONNECT.equals(intent.getAction());
    }

    /**
     * Builds the first-choice multi-pick request for images. FLAG_ACTIVITY_SINGLE_TOP stops the
     * target activity from being launched again when it is already at the top of the stack.
     */
    public static Intent getFirstImagePickerIntent() {
        Intent intentImagePick = new Intent( ACTION_PREFERRED_GALLERY_MULTIPLE_SELECTION );
        intentImagePick.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        /// should use MIME TYPE when use ACTION_MULTIPLE_PICK
        intentImagePick.setType( "image/*" );

        /// set the flag, and put the intent extra. Only when this setting opertaion onetime
        intentImagePick.putExtra( android.content.Intent.EXTRA_LOCAL_ONLY, true );
        // Stored as a boolean true under this key, alongside the platform EXTRA_LOCAL_ONLY flag.
        intentImagePick.putExtra( EXTRA_PREFERRED_GALLERY_IDENTIFIER_KEY, true );

        return intentImagePick;
    }

    /**
     * Fallback request using the platform ACTION_GET_CONTENT action. It has the same flag, MIME
     * type and local-only extra as the first picker, but different identifier extras.
     */
    public static Intent getSecondImagePickerIntent() {
        Intent intentImagePick = new Intent( Intent.ACTION_GET_CONTENT );
        intentImagePick.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        /// should use MIME TYPE when use ACTION_MULTIPLE_PICK
        intentImagePick.setType( "image/*" );

        /// set the flag, and put the intent extra. Only when this setting opertaion onetime
        intentImagePick.putExtra( android.content.Intent.EXTRA_LOCAL_ONLY, true );
        // Both fallback keys are set to true. Neither is set by getFirstImagePickerIntent.
        intentImagePick.putExtra( EXTRA_PREFERRED_FALLBACK_GALLERY_PICK_TYPE_KEY, true );
        intentImagePick.putExtra( EXTRA_PREFERRED_FALLBACK_GALLERY_IDENTIFIER_KEY, true );

        return intentImagePick;
    }

}
