package com.samsung.groupcast.utility;

/**
 * A class containing constants needed to write code for starting external activities, including
 * support for galleries, intent actions, and constants expected by intents.
 */

public class IntentTools {
    
    /**
     * The S Note selection request is built from these values. The key and value pairs must be
     * sent together exactly as written.
     */
    public static final String ACTION_SNOTE_SINGLE_SELECTION = "android.intent.action.SNOTE_GET_CONTENTS";
    public static final String EXTRA_ACTION_SNOTE_APP_NAME_KEY = "app_name";
    public static final String EXTRA_SNOTE_APP_NAME = "All_Share";
    public static final String EXTRA_SNOTE_RETURN_TYPE_KEY = "ReturnType";
    public static final String EXTRA_SNOTE_RETURN_TYPE = "Imageonly";
    /**
     * Action used to perform a share operation.
     */
    public static final String ACTION_PRIVATE_SEND = "com.samsung.groupcast.SEND";

    /**
     * Action used to perform a multiple share operation.
     */

    public static final String ACTION_PRIVATE_SEND_MULTIPLE = "com.samsung.groupcast.SEND_MULTIPLE";

    /**
     * Legacy action used to send data to be shared.
     */

    public static final String ACTION_LEGACY_PRIVATE_SEND = "com.samsung.allshare.presenter.action.SEND";

    /**
     * Legacy action used to send multiple items to be shared.
     */

    public static final String ACTION_LEGACY_PRIVATE_SEND_MULTIPLE = "com.samsung.allshare.presenter.action.SEND_MULTIPLE";

    /**
     * Key used in intents to refer to the session information.
     */

    public final static String EXTRA_SESSION_INFO_KEY = "SESSION_INFO";

    /**
     * Key used in intents to refer to the legacy channel name.
     */

    public final static String EXTRA_LEGACY_CHANNEL_NAME_KEY = "LEGACY_CHANNEL_NAME";

    /**
     * Key used to exchange the legacy content JSON.
     */

    public final static String EXTRA_LEGACY_CONTENT_JSON_KEY = "LEGACY_CONTENT_JSON";

    /**
     * Key used to exchange a Pin Code.
     */

    public final static String EXTRA_PIN_KEY = "PIN";

    /**
     * Key used to exchange the initial share count.
     */

    public final static String EXTRA_INITIAL_SHARE_COUNT = "INITIAL_SHARE_COUNT";

    /**
     * Package name of the fallback Samsung Gallery.
     */

    public final static String PREFERRED_FALLBACK_GALLERY_PACKAGE_NAME = "com.android.sec.gallery3d";

    /**
     * Fixed namespace package name value used together to form an explicit intent. This corresponds
     * with the latest Samsung Gallery with enhanced capabilities.
     */

    public final static String PREFERRED_ENHANCED_GALLERY_PACKAGE_NAME = "com.sec.android.gallery3d";

    /**
     * Fixed namespace class name value used together to form an explicit intent. This corresponds
     * with the latest Samsung Gallery with enhanced capabilities.
     */

    public final static String PREFERRED_ENHANCED_GALLERY_CLASS_NAME   = "com.sec.android.gallery3d.app.Gallery";
    
    /**
     * Action ID used to select preferred Gallery to open Multiple Images.
     */

    public static final String ACTION_PREFERRED_GALLERY_MULTIPLE_SELECTION = "android.intent.action.MULTIPLE_PICK";

    /**
     * String used to distinguish separate requests to Gallery implementers.
     */

    public final static String EXTRA_PREFERRED_GALLERY_IDENTIFIER_KEY = "from-groupCast";

    /**
     * Key used with the fallback Gallery to request multiple selection.
     */

    public final static String EXTRA_PREFERRED_FALLBACK_GALLERY_PICK_TYPE_KEY = "multi-pick";

    /**
     * Identifier key used with the fallback Gallery.
     */

    public final static String EXTRA_PREFERRED_FALLBACK_GALLERY_IDENTIFIER_KEY = "from-photowall";

    /**
     * Key used to restrict the Gallery to local content.
     */

    public final static String EXTRA_PREFERRED_GALLERY_CONTENT_TYPE_KEY = "local-only";

    /**
     * Action ID used to select MyFiles to open a single file.
     */

    public static final String ACTION_MYFILES_SINGLE_SELECTION   = "com.sec.android.app.myfiles.PICK_DATA";

    /**
     * Action ID used to select MyFiles to open multiple files.
     */

    public static final String ACTION_MYFILES_MULTIPLE_SELECTION = "com.sec.android.app.myfiles.PICK_DATA_MULTIPLE";

    /**
     * Key used to select MyFiles starting folder.
     */

    public static final String EXTRA_MYFILES_INITIAL_FOLDER_KEY  = "FOLDERPATH";

    /**
     * Default initial folder location.
     */

    public static final String EXTRA_MYFILES_INITIAL_FOLDER      = "/mnt/sdcard";

    /**
     * Key used to restrict content type when opening MyFiles.
     */

    public static final String EXTRA_MYFILES_CONTENT_TYPE_KEY    = "CONTENT_TYPE";

    /**
     * The maximum length for a PIN included with a sharing relationship intent.
     */

    public static final int EXTRA_PIN_MAX_LENGTH = 6;

}
