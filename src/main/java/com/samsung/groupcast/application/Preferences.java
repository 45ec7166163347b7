/*
 * Reads and writes the app's saved settings in one private SharedPreferences file, taken from
 * App.getInstance() on each call. It also keeps an in-memory list of confirmed disclaimer numbers
 * that is not saved to the file. The disclaimer-skip pair stores either MODE_FOR_DONT_AGAIN or an
 * expiry day number worked out from today's date, and the reader compares that number with
 * today's. Each setter writes its change with commit.
 */
package com.samsung.groupcast.application;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

public class Preferences {

    private static final String TAG = Logger.getTag( Preferences.class );

    private static final String    PREFERENCES_FILE_NAME    = "com.samsung.groupcast.application.preferences";

    private static final String    DOCUMENT_PICKER_START_FOLDER       = "DOCUMENT_PICKER_START_FOLDER";


    private static final String    SKIP_DISCLAIMER_NOTIFICATION_KEY     = "SKIP_DISCLAIMER_NOTIFICATION";
    private static final String    GAME_XML_VERSION                     = "GAME_XML_VERSION";
    private static final String    NICKNAME                             = "NICKNAME";
    private static final String    CHECK_PASSWORD                       = "CHECK_PASSWORD";
    private static final String    DISCLAIMER_AGREED                    = "DISCLAIMER_AGREED";
    private static final String    NEARBY_FRIENDS_ADVERTISE             = "NEARBY_FRIENDS_ADVERTISE";
    private static final String    OUT_OF_BOX_EXPERIENCE_COMPLETED      = "OUT_OF_BOX_EXPERIENCE_COMPLETED";

    /**
     * Stored as it is to mean "skip forever". It must stay different from
     * SKIP_DISCLAIMER_NOTIFICATION_DEFAULT (-2), which means nothing has been saved.
     */
    public  static final int       MODE_FOR_DONT_AGAIN                  = -1;
    /**
     * Passing this to setDisclaimerConfirmed empties the list instead of adding -1 to it.
     */
    public  static final int       CLEAR_CONFIRMS                       = -1;

    /**
     * Year multiplier in the day number year * DAYS_OF_YEAR + DAY_OF_YEAR. Saved values are only
     * compared with numbers built the same way, so changing this changes what already-saved expiry
     * values mean.
     */
    private static final int       DAYS_OF_YEAR                         = 365 -9;
    private static final int       SKIP_DISCLAIMER_NOTIFICATION_DEFAULT = -2;


    /**
     * Static and kept only in memory. It starts empty in each new process.
     */
    private static ArrayList<Integer> mDisclaimerConfirmed = new ArrayList<Integer>();

    public static void clearPreferences() {
        getSharedPreferences().edit().clear().commit();
    }


    /**
     * If the stored value under key is not an int, the entry is removed and the default is used,
     * so the result is false.
     */
    public static boolean getSkipDisclaimerNotificationPreferenceDynamically(String key) {

        Integer skipDate = SKIP_DISCLAIMER_NOTIFICATION_DEFAULT;

        try {
            skipDate = getSharedPreferences().getInt(key, SKIP_DISCLAIMER_NOTIFICATION_DEFAULT);
        } catch (ClassCastException e) {
            getSharedPreferences().edit().remove(key).commit();
        }

        boolean skipDisclaimer = false;

        // default is written first but runs only when skipDate is neither -2 nor -1. The order of
        // the cases does not change which one matches.
        switch (skipDate) {
        default:
            Calendar calendar = Calendar.getInstance();

            int currentDate = calendar.get(Calendar.YEAR) * DAYS_OF_YEAR + calendar.get(Calendar.DAY_OF_YEAR);

            // True only while the expiry is strictly later than today. For example, an expiry
            // saved as today + 7 gives true for the next six days and false from the seventh day
            // on.
            if (skipDate - currentDate > 0) {
                skipDisclaimer = true;
            }
            break;
        case SKIP_DISCLAIMER_NOTIFICATION_DEFAULT:
            skipDisclaimer = false;
            break;
        case MODE_FOR_DONT_AGAIN:
            skipDisclaimer = true;
            break;
        }

        return skipDisclaimer;
    }

    /**
     * -1 is stored unchanged. Any other value is added to today's day number. For example, 7
     * stores today + 7, and 0 stores today, which the reader treats as already expired.
     */
    public static void setSkipDisclaimerNotificationPreference(int daysToSkip, String key) {
        if (daysToSkip == MODE_FOR_DONT_AGAIN) {
            getSharedPreferencesEditor().putInt(key, daysToSkip).commit();
        } else {
            Calendar calendar = Calendar.getInstance();

            int currentDate = calendar.get(Calendar.YEAR) * DAYS_OF_YEAR + calendar.get(Calendar.DAY_OF_YEAR);

            int resultDate = currentDate + daysToSkip;

            getSharedPreferencesEditor().putInt(key, resultDate).commit();

        }
    }

    public static boolean getDisclaimerConfirmed( int number )
    {
        return mDisclaimerConfirmed.contains( number );
    }

    /**
     * Each number is added only once, and repeats are ignored. CLEAR_CONFIRMS empties the list.
     */
    public static void setDisclaimerConfirmed( int number )
    {
        if ( number == CLEAR_CONFIRMS ) {
            mDisclaimerConfirmed.clear();

        } else if ( !mDisclaimerConfirmed.contains( number ) ) {
            mDisclaimerConfirmed.add( number );
        }
    }

    /**
     * Set the default path of document picker on preference
     *
     */
    public static void setStartingFolderDocumentPickerPreference( String value ) {
        Logger.d(TAG, "[setStartingFolderDocumentPickerPreference] value: " + value );

        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(DOCUMENT_PICKER_START_FOLDER, value );
        editor.commit();
    }

    /**
     * Get the default path of document picker on preference
     *
     */
    public static String getDefaultDocumentPickerFolderPreference(){

        SharedPreferences preferences = getSharedPreferences();
        // The default is built on every call from the external storage path plus "/Documents". It
        // is used only when no folder has been saved.
        String def = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents";

        return preferences.getString(DOCUMENT_PICKER_START_FOLDER, def);
    }

    public static String getGameXmlVersion() {
        // Returns "0" until a version has been saved.
        return getSharedPreferences().getString(GAME_XML_VERSION, "0");
    }

    public static void setGameXmlVersion(String version) {
        getSharedPreferencesEditor().putString(GAME_XML_VERSION, version).commit();
    }

    /**
     * Null until a nickname has been saved.
     */
    public static String getNicknamePreference() {
        // null is the default, so callers must handle a missing nickname.
        return getSharedPreferences().getString(NICKNAME, null);
    }

    public static void setNicknamePreference(String nickname) {
        getSharedPreferencesEditor().putString(NICKNAME, nickname).commit();
    }

    public static boolean getCheckPasswordPreference() {
        return getSharedPreferences().getBoolean(CHECK_PASSWORD, false);
    }

    public static void setCheckPasswordPreference(boolean check) {
        getSharedPreferencesEditor().putBoolean(CHECK_PASSWORD, check).commit();
    }

    public static boolean getDisclimerPreference() {
        return getSharedPreferences().getBoolean(DISCLAIMER_AGREED, false);
    }

    public static void setDisclimerPreference(boolean agreed) {
        getSharedPreferencesEditor().putBoolean(DISCLAIMER_AGREED, agreed).commit();
    }

    public static void setNearByFriendsAdvertisePreference(boolean advertise) {
        getSharedPreferencesEditor().putBoolean(NEARBY_FRIENDS_ADVERTISE, advertise).commit();
    }

    public static void setOutOfBoxExperienceCompletedPreference(boolean completed) {
        getSharedPreferencesEditor().putBoolean(OUT_OF_BOX_EXPERIENCE_COMPLETED, completed).commit();
    }

    /*
     * Convenience private methods
     */

    private static SharedPreferences getSharedPreferences() {
        // Every accessor goes through here. MODE_PRIVATE keeps the file private to this app.
        return App.getInstance().getSharedPreferences( PREFERENCES_FILE_NAME, Activity.MODE_PRIVATE );
    }

    private static SharedPreferences.Editor getSharedPreferencesEditor() {
        // Returns a new Editor on each call, so each setter's put and commit work on its own
        // editor.
        return getSharedPreferences().edit();
    }
}
