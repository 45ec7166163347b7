/*
 * Static helpers that read device facts for the rest of the application: display metrics,
 * telephony and SIM values, build and carrier properties, connectivity state and system settings.
 * Many methods fetch the global App instance on each call, so App must be initialized first;
 * getMCC, getMNC, isAirplaneModeOn and isCheckForInternetServiceOn take a Context instead. Hidden
 * system properties are read by reflection on android.os.SystemProperties, and lookup failures are
 * logged or printed and turned into null or false. Only the tablet check caches its answer, in a
 * static field; every other method reads fresh values on each call.
 */
package com.samsung.groupcast.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Debug;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every member is static and the class holds no instance state, so it is only used through its
 * static methods.
 */
public class Environment {
    /**
     * This class contains helper methods to get useful information about the
     * environment.
     */
    static private Boolean USING_TABLET_INTERFACE_IDIOM = null;

    // Screen configuration qualifiers

    public static final String SCREEN_CONFIGURATION_QUALIFIER_SW320DP_HDPI = "sw320dp-hdpi";

    /**
     * These constants name values that generateScreenConfigurationQualifier can produce, for
     * example "sw360dp-xxdpi" for a screen 360 dp wide at 480 dpi.
     */
    public static final String SCREEN_CONFIGURATION_QUALIFIER_SW360DP_HDPI = "sw360dp-hdpi";

    public static final String SCREEN_CONFIGURATION_QUALIFIER_SW360DP_XDPI = "sw360dp-xdpi";

    public static final String SCREEN_CONFIGURATION_QUALIFIER_SW360DP_XXDPI = "sw360dp-xxdpi";

    public static final String SCREEN_CONFIGURATION_QUALIFIER_SW480DP_HDPI = "sw480dp-hdpi";

    /**
     * Get whatever resource dimension was passed in as dip to pixels for the
     * current context.
     */
    public static int dipsToPixels(float dips) {
        // applyDimension multiplies the dips by the display density and the cast truncates toward
        // zero, so 10 dips at density 1.5 gives 15, while 1.3 dips at density 1.5 gives 1.95 and
        // is returned as 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dips, App.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * This gets the display width in pixels.
     */
    public static int getDisplayWidth() {
        // Width and height follow the current orientation, so these two values swap when the
        // screen rotates.
        return App.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return App.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayDpi() {
        return App.getInstance().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Keeps only the last two characters behind two asterisks, so a line number ending in 4567
     * becomes "**67"; a null number stays null, and an empty or one-character number also gives
     * null.
     */
    public static String getObscuredPhoneNumber() {
        TelephonyManager telManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String number = telManager.getLine1Number();
        if (number != null) {
            int n = number.length();
            if (n >= 2) {
                number = "**" + number.substring(n-2,n);
            } else {
                number = null;
            }
        }
        return number;
    }

    /**
     * The value is returned unchanged; only a null value or one shorter than two characters is
     * turned into null, so an empty string also yields null.
     */
    public static String getObscuredCountryIso() {
        TelephonyManager telManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String isoCountryCode = telManager.getSimCountryIso();
        if (isoCountryCode == null) {
            // No SIM card
            isoCountryCode = null;
        } else {
            if (isoCountryCode.length() < 2) {
                // invalid iso country code
                isoCountryCode = null;
            }
        }
        return isoCountryCode;
    }

    /**
     * This just gets the name of the device and the obscured phone number of
     * the user if known.
     */
    public static String getDeviceName() {
        // For example a model "X1" with a line number ending in 89 gives "X1(**89)"; without a
        // usable number the bare model name is returned.
        String deviceName = Build.MODEL;
        String phoneNumber = getObscuredPhoneNumber();

        if (phoneNumber != null) {
            deviceName += "(" + phoneNumber + ")";
        }
        return deviceName;
    }

    /**
     * Returns whether we're using a tablet interface idiom or not by checking
     * if the smallest screen width is greater than 600 dp
     */
    public static boolean isUsingTabletInterfaceIdiom() {
        // Computed on the first call and kept for the life of the process, so a later
        // configuration change does not update it. The comparison is strict, so a smallest width
        // of exactly 600 dp gives false. Concurrent first calls are not synchronized but compute
        // the same value.
        if (USING_TABLET_INTERFACE_IDIOM == null) {
            USING_TABLET_INTERFACE_IDIOM =
                    App.getInstance().getResources().getConfiguration().smallestScreenWidthDp > 600;
        }
        return USING_TABLET_INTERFACE_IDIOM;
    }

    /**
     * Looks up a static no-argument isProductShip method on Debug by reflection; if it is absent
     * or invoking it throws, the device is treated as non-shipping, and any nonzero result means
     * shipping.
     */
    public static boolean isRunningOnShippingProduct() {
        Method isProductShip;
        try {
            isProductShip = Debug.class.getMethod("isProductShip");
            if (isProductShip == null) {
                return false;
            }
        } catch (NoSuchMethodException e) {
            return false;
        }

        Integer isProductShipResult;
        try {
            // The cast sits inside the try, so a result that is not an Integer is caught as well
            // and also gives false.
            isProductShipResult = (Integer)isProductShip.invoke(Debug.class);
        } catch (Exception e) {
            return false;
        }

        return isProductShipResult != 0;
    }

    /**
     * Filled once by the static block below; isRunningOnChinaProduct compares against these
     * entries exactly and case-sensitively.
     */
    private static final ArrayList<String> CHINA_SALES_CODES = new ArrayList<String>();
    static {
        CHINA_SALES_CODES.add("CHN");
        CHINA_SALES_CODES.add("CHU");
        CHINA_SALES_CODES.add("CHM");
        CHINA_SALES_CODES.add("CHZ");
        CHINA_SALES_CODES.add("CTC");
        CHINA_SALES_CODES.add("CHC");
    }

    /**
     * Reads the ro.csc.sales_code property and looks for an exact match in CHINA_SALES_CODES; each
     * reflection step that fails logs a warning and returns false, and a value that matches no
     * entry also gives false.
     */
    public static boolean isRunningOnChinaProduct() {
        // Read the system property through reflection
        Class<?> systemProperties;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            Logger.wx(Environment.class, "doesDeviceHaveChinaSalesCode", "could not get class android.os.SystemProperties, assuming non-China sales code");
            return false;
        }
        Method get;
        try {
            get = systemProperties.getMethod("get", String.class);
        } catch (NoSuchMethodException e) {
            Logger.wx(Environment.class, "doesDeviceHaveChinaSalesCode", "could not get method android.os.SystemProperties.get(), assuming non-China sales code");
            return false;
        }

        String salesCode;
        try {
            salesCode = (String)get.invoke(systemProperties, "ro.csc.sales_code");
        } catch (Exception e) {
            Logger.wx(Environment.class, "doesDeviceHaveChinaSalesCode", "could not get invoke android.os.SystemProperties.get(), assuming non-China sales code");
            return false;
        }
        return CHINA_SALES_CODES.contains(salesCode);
    }

    /**
     * Follows the same reflection path as isRunningOnChinaProduct but returns the raw property
     * value; a class or method lookup failure returns null, and an invocation failure leaves the
     * value null.
     */
    public static String getSalesCode() {
        // Read the system property through reflection
        Class<?> systemProperties;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            Logger.wx(Environment.class, "doesDeviceHaveChinaSalesCode", "could not get class android.os.SystemProperties, assuming non-China sales code");
            return null;
        }
        Method get;
        try {
            get = systemProperties.getMethod("get", String.class);
        } catch (NoSuchMethodException e) {
            Logger.wx(Environment.class, "doesDeviceHaveChinaSalesCode", "could not get method android.os.SystemProperties.get(), assuming non-China sales code");
            return null;
        }

        String salesCode = null;
        try {
            salesCode = (String)get.invoke(systemProperties, "ro.csc.sales_code");
        } catch (Exception e) {
            Logger.wx(Environment.class, "doesDeviceHaveChinaSalesCode", "could not get invoke android.os.SystemProperties.get(), assuming non-China sales code");
        }
        return salesCode;
    }

    /**
     * Both codes also appear in CHINA_SALES_CODES and both checks read the same property, so a
     * true result here means isRunningOnChinaProduct is true as well.
     */
    public static boolean isCmccModel() {
        ArrayList<String> cmccSalesCodes = new ArrayList<String>();
        cmccSalesCodes.add("CHM");
        cmccSalesCodes.add("CHC");

        String csc = getSalesCode();

        return csc != null && cmccSalesCodes.contains(csc);
    }

    /**
     * Reads ro.csc.country_code; the class is passed as the invoke target, which is ignored for a
     * static method. Any failure is printed and gives null.
     */
    public static String getCSCCountry() {
        String cscCountry = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            cscCountry = (String)get.invoke(c, "ro.csc.country_code");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cscCountry;
    }

    /**
     * Picks a name in this order: the device_name setting unless it is null, empty or equal to
     * Build.MODEL; the display_name of a single profile contact; the part before '@' of the first
     * sign-in account, then of the first Google account; finally the model name, with the obscured
     * phone number appended when known.
     */
    public static String getUserName() {
        String retValue = null;
        String userNumber = null;
        String userName = Settings.System.getString(App.getInstance()
                .getApplicationContext().getContentResolver(), "device_name");
        int count = 0;
        String columnName[] = null;
        String defaultName = Build.MODEL;

        if (userName == null || userName.isEmpty() || userName.equals(defaultName)) {
            AccountManager accountManager = AccountManager.get(App.getInstance().getApplicationContext());
            Cursor c = null;
            // Cleared so that a rejected setting value, such as one equal to the model name,
            // cannot pass the later null checks and be returned.
            userName = null;

            try {
                c = App.getInstance().getApplicationContext()
                        .getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the profile query threw or returned no cursor, the account lookups are skipped as
            // well and the method goes straight to the model-name fallback.
            if (c != null) {
                count = c.getCount();
                columnName = c.getColumnNames();
                c.moveToFirst();
                int pos = c.getPosition();
                // Only a profile with exactly one row is used; with zero or several rows the name
                // stays null and the accounts are tried next.
                if (count == 1 && pos == 0) {
                    for (int i = 0; i < columnName.length; i++) {
                        if (columnName[i].equals("display_name")) {
                            // If no column is named display_name, the name stays null and the
                            // accounts are tried next.
                            userName = c.getString(c.getColumnIndex(columnName[i]));
                        }
                    }
                }
                c.close();
                if (userName != null) {
                    Logger.dx(Environment.class, "use userinfo");
                    return userName;
                }
                String parts[] = null;
                Account[] osp = accountManager.getAccountsByType("com.osp.app.signin");
                for (Account ospAccount : osp) {
                    parts = ospAccount.name.split("@");
                    Log.e("[USERNAME]", "google parts[0] = " + parts[0]);
                    if (parts.length > 0 && parts[0] != null) {
                        Logger.dx(Environment.class, "use userinfo");
                        return parts[0];
                    }
                }

                Account[] gcl = accountManager.getAccountsByType("com.google");
                if (gcl.length != 0) {
                    parts = gcl[0].name.split("@");
                    Log.e("[USERNAME]", "osp parts[0] = " + parts[0]);
                    if (parts.length > 0 && parts[0] != null) {
                        Logger.dx(Environment.class, "use userinfo");
                        return parts[0];
                    }
                }
            }

            // Fall back to the model name, with the obscured phone number if known
            userNumber = getObscuredPhoneNumber();
            // replace removes the fixed prefix wherever it occurs, unlike getBuildModel, which
            // strips only a leading one; with a model "X1" and number "**89" the result is
            // "X1(**89)".
            String modelName = defaultName.replace("SAMSUNG-", "");
            if (userNumber != null) {
                Logger.dx(Environment.class, "use obscuredPhoneNo");
                retValue = String.format("%s(%s)", modelName, userNumber);
            } else {
                Logger.dx(Environment.class, "use modelName");
                retValue = modelName;
            }
        } else {
            Logger.dx(Environment.class, "use deviceName");
            retValue = userName;
        }
        return retValue;
    }

    /**
     * Reads the Global airplane key through Settings.System with a default of 0, so a missing key
     * counts as off and any nonzero value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {

        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }

    /**
     * Probes by reflection for a public vendorIE field on WifiConfiguration; whether the field is
     * present alone decides the answer.
     */
    public static boolean isVenderSpecificIdFeatureAvailable() {
        boolean exist = false;
        try {
            WifiConfiguration.class.getField("vendorIE");
            exist = true;
        } catch (NoSuchFieldException e) {
            exist = false;
        }
        return exist;
    }

    @SuppressLint("NewApi")
    public static boolean isCheckForInternetServiceOn(Context context){
        int ret = 0;
        try {
            ret = Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0);
        } catch (IllegalArgumentException e) {
            Logger.logCallerInfo("isCheckForInternetServiceOn : IllegalArgumentException thrown");
        }
        Logger.logCallerInfo("isCheckForInternetServiceOn ret = "+ret);
        return (ret == 1) ? true : false;
    }

    /**
     * Reads the same ro.csc.country_code property as getCSCCountry, but logs a warning for each
     * reflection step that fails and returns null.
     */
    public static String getSystemCountryCode()
    {
        // Read the system property through reflection
        Class<?> systemProperties;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            Logger.wx(Environment.class, "Could not get class android.os.SystemProperties, assuming non-ro.csc.country_code");
            return null;
        }
        Method get;
        try {
            get = systemProperties.getMethod("get", String.class);
        } catch (NoSuchMethodException e) {
            Logger.wx(Environment.class, "Could not get method android.os.SystemProperties.get(), assuming non-ro.csc.country_code");
            return null;
        }

        String salesCode = null;
        try {
            salesCode = (String)get.invoke(systemProperties, "ro.csc.country_code");
        } catch (Exception e) {
            Logger.wx(Environment.class, "Could not get invoke android.os.SystemProperties.get(), assuming non-ro.csc.country_code");
        }
        return salesCode;
    }

    /**
     * Only a leading prefix is removed, so a model made of the prefix followed by "X1" gives "X1";
     * a null model is returned as null.
     */
    public static String getBuildModel() {
        final String SAMSUNG = "SAMSUNG-";
        String model = Build.MODEL;
        if (model != null && model.startsWith(SAMSUNG)) {
            return model.substring(SAMSUNG.length());
        }
        return model;
    }

    /**
     * Get Mobile Country Code from the SIM operator
     *
     * @param context
     */
    public static String getMCC(Context context)
    {
        // Both branches of the switch return the first three characters of the SIM operator, which
        // is the MCC and MNC joined together, so "12345" gives "123"; a null or empty operator
        // gives null.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }

        String networkOperator = null;
        // The phone type only chooses a branch; both branches compute the same result.
        switch (tm.getPhoneType()) {

            case TelephonyManager.PHONE_TYPE_NONE:
                String ICM = null;
                networkOperator = tm.getSimOperator();
                if (networkOperator != null && networkOperator.length() != 0)
                    ICM = networkOperator.substring(0, 3);
                return ICM;

            default:

                networkOperator = tm.getSimOperator();
                if (networkOperator != null && networkOperator.length() != 0)
                    return networkOperator.substring(0, 3);
                break;
        }
        return null;
    }

    /**
     * Get Mobile Network Code from the SIM operator
     *
     * @param context
     */
    public static String getMNC(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        String networkMNC = null;
        String simOperator = tm.getSimOperator();
        if (simOperator != null && simOperator.length() != 0) {
            networkMNC = simOperator.substring(3);
        }
        return networkMNC;
    }

    /**
     * Path of the sales code file read by getCSC.
     */
    private static final String CSC_PATH = "/system/csc/sales_code.dat";
    /**
     * Makes one read call of up to 20 bytes and keeps the first three characters; a missing file,
     * a short read or a read error gives null. Once the stream is open, the finally block closes
     * it on every path.
     */
    public static String getCSC() {
        String sale_code_country = null;
        InputStream fis = null;
        try {
            fis = new FileInputStream(new File(CSC_PATH));
        } catch (FileNotFoundException fep) {
            Logger.dx(Environment.class, "[getCSC] CSC file does not exist or is not file");
            return sale_code_country;
        }

        byte[] buffer = new byte[20];
        try {
            int length = fis.read(buffer);
            // Fewer than three bytes read, or -1 at end of file, leaves the code null.
            if (length >= 3) {
                // new String decodes all 20 buffer bytes with the default charset, including any
                // bytes the read did not fill, so only the first three characters are kept.
                sale_code_country = new String(buffer).substring(0, 3);
            }
        } catch (Exception e) {
            Logger.dx(Environment.class, "[getCSC] exception:" + e);
        } finally {
            try {
               fis.close();
            } catch (Exception ee) {
               Logger.dx(Environment.class, "[getCSC] exception:" + ee);
            }
        }
        return sale_code_country;
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Asks about one network type whether or not it is the active network, so Wi-Fi and mobile can
     * both report true; a null info for a type the device lacks gives false.
     */
    private static boolean isConnected(int networkType) {
        ConnectivityManager conManager = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getNetworkInfo(networkType);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Unlike isConnected, this looks only at the active network; when there is no active network
     * the result is false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager conManager = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Generate the device's screen configuration qualifier.
     */
    public static String generateScreenConfigurationQualifier() {
        StringBuffer buff = new StringBuffer();

        buff.append("sw");
        // Uses the smaller of width and height, so the number does not change with
        // orientation, for example 1080 px at density 3.0 gives "sw360".
        buff.append((int)(Math.min(App.getInstance().getResources().getDisplayMetrics().widthPixels, App.getInstance().getResources().getDisplayMetrics().heightPixels) / App.getInstance().getResources().getDisplayMetrics().density));

        buff.append("dp-");
        // Maps 120, 160, 240, 320, 480 and 213 dpi to these suffixes, with 320 written as "xdpi"
        // as in the XDPI constant; any other density, such as 640, leaves the string ending in
        // "dp-".
        if (App.getInstance().getResources().getDisplayMetrics().densityDpi == 120) {
            buff.append("ldpi");
        } else if (App.getInstance().getResources().getDisplayMetrics().densityDpi == 160) {
            buff.append("mdpi");
        } else if (App.getInstance().getResources().getDisplayMetrics().densityDpi == 240) {
            buff.append("hdpi");
        } else if (App.getInstance().getResources().getDisplayMetrics().densityDpi == 320) {
            buff.append("xdpi");
        } else if (App.getInstance().getResources().getDisplayMetrics().densityDpi == 480) {
            buff.append("xxdpi");
        } else if (App.getInstance().getResources().getDisplayMetrics().densityDpi == 213) {
            buff.append("tvdpi");
        }

        return buff.toString();
    }
    
    /**
     * Whether the default locale is an 'ar_*' one.
     */
    public static boolean isLocaleArabic() {
    	// Lowercases the locale string, so "ar_EG" becomes "ar_eg", and checks only its start, so
    	// any locale whose text begins with "ar" matches.
    	final String ARABIC_LANGUAGE_CODE_SIMPLE = "ar";
        String lang = Locale.getDefault().toString().toLowerCase();
        return lang.startsWith(ARABIC_LANGUAGE_CODE_SIMPLE) ? true : false;
    }
}
