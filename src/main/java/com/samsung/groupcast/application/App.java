/*
 * Holds process-wide state and helpers for the application. onCreate stores the single instance in
 * sInstance, and many static helpers here reach it through getInstance, so they need onCreate to
 * have run first. Startup also reads resource flags, wraps the default crash handler and caches
 * device checks that later getters return without checking again. Other static fields hold screen
 * bookkeeping that callers set and read: the top activity name, screen ids and the external-app
 * flags. The remaining methods answer device, task and permission questions; checkPermission,
 * getDeniedPermissions and requestPermission share the permission flags declared near them.
 */
package com.samsung.groupcast.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.start.LocationPermissionActivity;
import com.samsung.groupcast.join.JoinActivity;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.spp.SPPManager;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.utility.FileTools;
import com.sec.android.band.BandInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class App extends Application
{

    /**
     * Set once in the static block below, and read by getSanitizedString to decide whether Wi-Fi
     * wording is replaced.
     */
    public static final boolean DEVICE_SOLD_IN_CHINA;
    private static final String DEVICE_CAMERA_M = "mproject";
    private static final String DEVICE_CAMERA_U = "u0";
    private static final String DEVICE_MELIUS = "melius";
    private static final String CHINA_WIFI_REPLACEMENT_STRING = "WLAN";

    public static final int FIRST_SESSION_VERSION = 0;
    public static final int MIN_SESSION_VERSION = 1;
    public static final int THIS_SESSION_VERSION = 1;
    public static final String SUPPORTED_AUDIO_TYPE_STRING = "audio/*";
    public static final String SUPPORTED_DOCUMENT_TYPE_STRING = "application/msword;application/vnd.openxmlformats-officedocument.wordprocessingml.document;application/vnd.ms-powerpoint;application/vnd.openxmlformats-officedocument.presentationml.presentation;application/pdf";
    public static final String SUPPORTED_IMAGE_TYPE_STRING = "image/*";
    public static final boolean FEATURE_CLEARS_IMG_DOC_SESSION_WHEN_ITS_EMPTY = true;

    /**
     * Filled in by onCreate from Environment and returned by isVenderSpecificIdFeatureAvailable;
     * it stays false until onCreate runs.
     */
    public static boolean mVendorSpecificAPAvaliable;

    /**
     * Assigned at the top of onCreate and null before that, so static helpers that dereference
     * getInstance() throw NullPointerException if they run earlier.
     */
    private static App sInstance;

    /**
     * Created lazily by getMessagingClient and then kept for the life of the process.
     */
    private MessagingClient mMessagingClient;

    /**
     * Holds the name last passed to setTopActivity; isTopActivity compares against it.
     */
    private static String mTopActivity;
    /**
     * Computed once in onCreate and returned unchanged by getScreenConfigurationQualifier.
     */
    private static String mScreenConfigurationQualifier;
    /**
     * Upper bound on the tasks that isRunning and moveToTaskForeGround ask ActivityManager for, so
     * tasks beyond the first 50 are never examined.
     */
    private final int MAX_GETTASK = 50;

    /**
     * Runs when the class loads, before onCreate, so the sold-in-China flag is fixed for the whole
     * process.
     */
    static
    {
        DEVICE_SOLD_IN_CHINA = Environment.isRunningOnChinaProduct();
    }

    public static App getInstance()
    {
        return sInstance;
    }

    /**
     * Reads versionName from this package's own PackageInfo and falls back to "unknown" if the
     * lookup fails; it needs sInstance to be set.
     */
    public static String getVersionName()
    {
        String versionName = "unknown";

        try
        {
            App app = getInstance();
            versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        }
        catch (final PackageManager.NameNotFoundException exception)
        {
            // do nothing
        }

        return versionName;
    }

    /**
     * @return The client to use for messaging.
     */
    public static MessagingClient getMessagingClient()
    {
        // The first call builds the client with the application as its context, and later calls
        // return that same object.
        if (sInstance.mMessagingClient == null)
        {
            sInstance.mMessagingClient = new MessagingClient(sInstance);
        }

        return sInstance.mMessagingClient;
    }

    public static boolean isTopActivity(String ActivityName)
    {
        Log.i("GroupPlayBand", mTopActivity + "/" + ActivityName);

        // Returns false both when nothing has been reported yet (mTopActivity is null) and on a
        // mismatch; the comparison is exact and case-sensitive.
        if (mTopActivity != null && mTopActivity.equals(ActivityName)) return true;
        else
            return false;
    }

    /**
     * Replaces any previous name; passing null makes isTopActivity false for every name.
     */
    public static void setTopActivity(String ActivityName)
    {
        Log.i("GroupPlayBand", mTopActivity + "->" + ActivityName);
        mTopActivity = ActivityName;
    }

    /**
     * Returns the priority of the ContextAware entry whose simple class name equals className. For
     * example, "JoinActivity" gives 2, while an unknown name or a package-qualified name gives 0.
     */
    public static int getScreenPriority(String className)
    {
        int priority = 0;
        for (ContextAware screen : ContextAware.values())
        {
            if (screen.getClassName().equals(className))
            {
                priority = screen.getPriority();
                break;
            }
        }
        return priority;
    }

    /**
     * Uses the same lookup as getScreenPriority but returns the entry itself, or null when no
     * entry matches.
     */
    public static ContextAware getScreenInfo(String className)
    {
        ContextAware ret = null;
        for (ContextAware screen : ContextAware.values())
        {
            if (screen.getClassName().equals(className))
            {
                ret = screen;
                break;
            }
        }
        return ret;
    }

    /**
     * Lists the known screens with fixed priorities from 1 (StartActivity) to 4
     * (TabletMainActivity); className holds the simple name, which is what getScreenPriority and
     * getScreenInfo match.
     */
    public enum ContextAware
    {
        START(1, StartActivity.class.getPackage().getName(), StartActivity.class.getSimpleName()), JOIN(2, JoinActivity.class.getPackage().getName(), JoinActivity.class.getSimpleName()), MAIN(3, MainActivity.class.getPackage().getName(), MainActivity.class.getSimpleName()), TABLET_MAIN(4, TabletMainActivity.class.getPackage().getName(), TabletMainActivity.class.getSimpleName());

        int priority;

        String PackageName;

        String className;

        ContextAware(int pri, String packageName, String Classname)
        {
            this.priority = pri;

            this.PackageName = packageName;
            this.className = Classname;
        }

        public int getPriority()
        {
            return this.priority;
        }

        public String getPackageName()
        {
            return PackageName;
        }

        public String getClassName()
        {
            return className;
        }
    }

    private static boolean register_extra_app = false;
    private static boolean HAS_EXTERNAL_APP_MODE = false;
    private static String screenId;
    private static String ext_screenId;
    private static boolean mIsGameInstalled = true;
    /**
     * Overwritten in onCreate by preLoadMusicLiveCheck, so the initial true only holds before
     * then.
     */
    private static boolean mIsMusicLiveInstalled = true;
    /**
     * Computed in int arithmetic: 24*60*60*1000 is 86,400,000, and times 10 it is 864,000,000,
     * which still fits in an int. The start value is therefore -864,000,000 ms, ten days before
     * elapsedRealtime zero, until updateGameXmlDownloadTime stores the current elapsedRealtime.
     */
    private static long mGameXmlDownloadTime = -24 * 60 * 60 * 1000 * 10; //10 days
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate()
    {
    	// Assigned before super.onCreate and everything else, because getVersionName and the later
    	// getInstance() calls in this method read sInstance.
    	sInstance = this;
        
        super.onCreate();
        // The tag_force_logging resource turns forced logging on in Logger before the first log
        // line below.
        final boolean forceLogging = getResources().getBoolean(R.bool.tag_force_logging);

        Logger.setForceLoggingEnabled(forceLogging);

        String version = getVersionName();
        Logger.dx(this.getClass(), "onCreate", null, "version", version);

        mVendorSpecificAPAvaliable =Environment.isVenderSpecificIdFeatureAvailable();
        Logger.dx(this.getClass(), "onCreate", null, "vender specific ID feature ", mVendorSpecificAPAvaliable);

        // Called only for its side effect; the returned value is discarded.
        FileTools.getDirectoryForImageResized(true);

        // The previous handler is captured before it is replaced, so the new handler can
        // unregister from BandInterface and then pass the crash on, keeping the normal crash
        // handling.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler appHandler = new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                Log.e("GroupPlayBand", "uncaughtException");
                BandInterface mBandInterface = BandInterface.getInstance();
                mBandInterface.unregister();
                defaultHandler.uncaughtException(thread, ex);
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(appHandler);

        // When style_override_light is set, the light base theme is set on the application
        // context; isLightStyle reads the same flag.
        if(getInstance().getResources().getBoolean(R.bool.style_override_light)) {
            getInstance().getApplicationContext().setTheme(R.style.tag_GroupCastBaseThemeLight);
        }
        // Checked once here and cached; isMusicLiveInstalled returns this stored result, so the
        // check is not repeated later in the process.
        mIsMusicLiveInstalled = preLoadMusicLiveCheck();  

        mScreenConfigurationQualifier = Environment.generateScreenConfigurationQualifier();
        Logger.dx(this.getClass(), "onCreate", null, "Screen Configuration Qualifier ", mScreenConfigurationQualifier);


    }

    /**
     * Reads every package name at games/game/package from the raw game_list XML and returns false
     * if any of them has no launch intent on this device. An empty list or an XPath failure leaves
     * the result true.
     */
    private boolean preLoadGameCheck() {
        final String PRELOAD_GAME_PACKAGE = "games/game/package";
        boolean bRet = true;

        XPath xpath = XPathFactory.newInstance().newXPath();

        InputStream inputStream = null;
        try {
            PackageManager pm = getPackageManager();

            inputStream = getResources().openRawResource(R.raw.game_list);
            InputSource inputSource = new InputSource(inputStream);
            NodeList nodes = (NodeList) xpath.evaluate(PRELOAD_GAME_PACKAGE, inputSource, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i ++) {
                String packageName = nodes.item(i).getTextContent();
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent == null) bRet = false;
            }
        } catch (XPathExpressionException e) {
            // Handle exception
        } finally {
            // Closed in finally, so the raw resource stream is released whether evaluation
            // succeeds or throws.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore error
                }
            }
        }
        return(bRet);
    }

    /**
     * Returns true when the package manager knows the fixed package name. NameNotFoundException is
     * the only path to false, and its stack trace is printed.
     */
    private  boolean preLoadMusicLiveCheck() {
        final String PRELOAD_MUSIC_LIVE_PACKAGE = "com.sec.android.app.mediasync";
        boolean bExist = true;

        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getApplicationInfo(PRELOAD_MUSIC_LIVE_PACKAGE, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            bExist = false;
            ex.printStackTrace();
        }
        return(bExist);
    }



    /**
     * Gets the supplied string with Wifi and its variations replaced with "WLAN" if on the Chinese version of the application.
     *
     * @param id
     *            The resource identifier of the string to get.
     *
     * @return The string.
     */
    public static String getSanitizedString(int id)
    {
        // Resolves the resource string first and then applies the String overload's replacement,
        // so it needs sInstance to be set.
        return getSanitizedString(getInstance().getString(id));
    }

    /**
     * Regex to find strings like Wifi, Wi-fi, Wi-fi (case insensitive and \b is for word separation)
     */
    private static final Pattern WIFI_STRING_PATTERN = Pattern.compile("\\bwifi\\b|\\bwi-fi\\b|\\bwi-fi", Pattern.CASE_INSENSITIVE);

    /**
     * Gets a string with Wifi and its variations replaced with "WLAN" if on the Chinese version of the application.
     *
     * @param string
     *            The string to sanitize.
     *
     * @return The resulting string.
     */
    public static String getSanitizedString(String string)
    {
        // if the device is Sold in China then remove any term containing WiFi and replace with "WLAN"
        if (DEVICE_SOLD_IN_CHINA)
        {
            // Example: "Turn on Wi-Fi" becomes "Turn on WLAN". The third alternative has no
            // trailing word boundary, so "Wi-Fis" becomes "WLANs", while "WiFis" is left as is
            // because \bwifi\b needs a boundary after the final i.
            final Matcher wifiStringMatcher = WIFI_STRING_PATTERN.matcher(string);
            string = wifiStringMatcher.replaceAll(CHINA_WIFI_REPLACEMENT_STRING);
        }

        return string;
    }

    public static boolean isRegister_Extra_App() {
        return register_extra_app;
    }

    public static void setRegister_Extra_App(boolean register) {
        register_extra_app = register;
    }

    public static String getScreenId() {
        return screenId;
    }

    public static boolean HAS_EXTERNAL_APP() {
        return HAS_EXTERNAL_APP_MODE;
    }

    public static void SET_EXTERNAL_APP(boolean mode) {
        HAS_EXTERNAL_APP_MODE=mode;
    }


    public static void setScreenId(String id) {
        screenId = id;
    }

    public static String getPeerScreenId() {
        return ext_screenId;
    }

    public static void setPeerScreenId(String ext_id) {
        ext_screenId = ext_id;
    }

    public static boolean isVenderSpecificIdFeatureAvailable() {
        return mVendorSpecificAPAvaliable;
    }

    /**
     * Writes ss through an ObjectOutputStream into an in-memory buffer and returns the buffer's
     * bytes.
     */
    public static byte[] serialize(com.samsung.groupcast.session.model.SessionSummary ss) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(ss);
        return b.toByteArray();
    }

    /**
     * Reads one object from data. A stream holding anything other than a SessionSummary raises
     * IOException, and an unknown class surfaces as ClassNotFoundException from readObject.
     */
    public static com.samsung.groupcast.session.model.SessionSummary deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream b = new ByteArrayInputStream(data);
        ObjectInputStream o = new ObjectInputStream(b);
        Object obj = o.readObject();
        if(obj instanceof com.samsung.groupcast.session.model.SessionSummary ) return (com.samsung.groupcast.session.model.SessionSummary )obj ;
        throw new IOException("SessionSummary error");
    }

    public static long getGameXmlDownloadTime() {
        return (mGameXmlDownloadTime);
    }

    /**
     * Uses the time since boot, so the stored value can be compared with the ten-days-earlier
     * start value but not with wall-clock time.
     */
    public static void updateGameXmlDownloadTime() {
        mGameXmlDownloadTime = SystemClock.elapsedRealtime();
    }

    /**
     * Walks at most MAX_GETTASK running tasks and returns true as soon as one task's top activity
     * belongs to pkgname. Only each task's top activity is compared, so a package whose activities
     * sit lower in a task is not found.
     */
    public boolean isRunning(String pkgname)
    {
    	ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskInfos = am.getRunningTasks(MAX_GETTASK);

        for (RunningTaskInfo info : taskInfos)
        {
            String currentTopPkgName = info.topActivity.getPackageName();
            String currentTopClassName = info.topActivity.getClassName();
            Log.i("GroupPlayBand", currentTopPkgName + "/" + currentTopClassName);

            if (currentTopPkgName.equals(pkgname))
            {
				return true;
            }
        }
       	return false; 
    }
    
    /**
     * Looks only at the first task from getRunningTasks(1) and compares its top activity's package
     * with pkgname. An empty task list makes get(0) throw IndexOutOfBoundsException, which is not
     * caught here.
     */
    public boolean isForeground(String pkgname)
    {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        RunningTaskInfo info = (RunningTaskInfo) am.getRunningTasks(1).get(0);
        String currentTopPkgName = info.topActivity.getPackageName();
        String currentTopClassName = info.topActivity.getClassName();
        Log.i("GroupPlayBand", currentTopPkgName + "/" + currentTopClassName);

		return currentTopPkgName.equals(pkgname);
    }



    /**
     * Moves every task whose top activity is in pkgName to the front, with no break after a match,
     * so when several tasks match, the one handled last ends up in front.
     */
    public void moveToTaskForeGround(String pkgName)
    {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskInfos = am.getRunningTasks(MAX_GETTASK);

        for (RunningTaskInfo info : taskInfos)
        {
            Log.i("GroupPlayBand", info.topActivity.getPackageName() + "/" + pkgName);

            if (info.topActivity.getPackageName().equals(pkgName))
            {
                Log.i("GroupPlayBand", "Move to foreground" + pkgName);
                am.moveTaskToFront(info.id, 0);
            }
        }
    }

  /**
   * First asks the package manager for a launcher activity of packageName and starts the first
   * match by explicit class name. Only when none resolves does it use the package's launch intent,
   * and when that is null too, nothing is started.
   */
  public void startLaunchActivity(String packageName)
    {

        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToResolve.setPackage(packageName);
        PackageManager manager = this.getPackageManager();
        List<ResolveInfo> ris = manager.queryIntentActivities(intentToResolve, 0);
        
        if (ris != null && ris.size() > 0)
        {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setClassName(ris.get(0).activityInfo.packageName, ris.get(0).activityInfo.name);
            this.startActivity(i);
            Log.i("GroupPlayBand", "StartActivity by setClassName");
        }
        // no launcher activity resolved, fall back to the package's launch intent
        else
        {
            PackageManager pm = this.getPackageManager();
            Intent in = pm.getLaunchIntentForPackage(packageName);
            if (in != null)
            {
                Log.i("GroupPlayBand", "StartActivity by getLaunchIntentForPackage");
                this.startActivity(in);
            }
        }
        Log.i("GroupPlayBand", "startLaunchActivity end");
    }

    /**
     * True when the landscape_enabled resource is set, or on any device isCamera recognizes,
     * whatever the resource says.
     */
    public static boolean isLandscapeEnabled()
    {
        return App.getInstance().getResources().getBoolean(R.bool.landscape_enabled) || isCamera();
    }

    public static final String BROADCAST_LOCATION_REQUEST_STATUS = "com.samsung.groupcast.LOCATION_REQUEST_STATUS";
    /**
     * getDeniedPermissions checks these in this order and keeps that order in the array it
     * returns.
     */
    private static final String[] RUNTIME_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CONTACTS };
    /**
     * True while the system permission dialog or the permission settings alert is up, so only one
     * request is made at a time.
     */
    public static boolean requestPermissionDialogShowed = false;
    /**
     * Set by LocationPermissionActivity when the user refuses to turn on location; the next
     * checkPermission then broadcasts BROADCAST_LOCATION_REQUEST_STATUS.
     */
    public boolean LocationServiceRequestCanceled = false;
    /**
     * Keeps checkPermission from opening LocationPermissionActivity again on every call while
     * location stays off. It is cleared when location comes on or after a refusal is reported.
     */
    private boolean mLocationRequestShowed = false;

    public static boolean isLollipop()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void logging(String message)
    {
        Logger.d("GroupPlayPermission", message);
    }

    /**
     * True when every runtime permission is granted. Location must be on as well: the first time
     * it is off LocationPermissionActivity asks for it, and after a refusal the location status is
     * broadcast.
     */
    public boolean checkPermission(Activity activity)
    {
        // Any denied runtime permission yields false at once, before location is looked at, so the
        // location screen only appears once all permissions are granted.
        if (getDeniedPermissions(activity).length > 0) {
            return false;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as location on.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationRequestShowed = false;
        } else if (LocationServiceRequestCanceled) {
            LocationServiceRequestCanceled = false;
            mLocationRequestShowed = false;
            sendBroadcast(new Intent(BROADCAST_LOCATION_REQUEST_STATUS));
        } else if (!mLocationRequestShowed) {
            mLocationRequestShowed = true;
            activity.startActivity(new Intent(activity, LocationPermissionActivity.class));
        }
        // The result is true whenever the permissions are granted, whether location is on or not.
        return true;
    }

    public String[] getDeniedPermissions(Activity activity)
    {
        ArrayList<String> denied = new ArrayList<String>();
        // Below Android M, no permission is checked, so the returned array is empty and callers
        // see nothing denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : RUNTIME_PERMISSIONS) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    /**
     * Asks for the denied permissions with request code 666; 667 when the user has refused them
     * before, so a second refusal leads to the permission settings.
     */
    public void requestPermission(Activity activity)
    {
        String[] denied = getDeniedPermissions(activity);
        // Below M the denied array is always empty, so the M-only calls
        // shouldShowRequestPermissionRationale and requestPermissions are never reached on older
        // platforms. A request already on screen also makes this a no-op.
        if (requestPermissionDialogShowed || denied.length == 0) {
            return;
        }
        boolean refusedBefore = false;
        for (String permission : denied) {
            // refusedBefore becomes true if the platform wants a rationale for any one of the
            // denied permissions.
            refusedBefore |= activity.shouldShowRequestPermissionRationale(permission);
        }
        // Set before the request and never cleared in this method, so later calls return early
        // until the public flag is reset.
        requestPermissionDialogShowed = true;
        activity.requestPermissions(denied, refusedBefore ? 667 : 666);
    }

    /**
     * Substrings are matched in this order and the first hit wins. For example,
     * "android.permission.READ_PHONE_STATE" gives "Phone", and an unlisted
     * "android.permission.CAMERA" falls through to "CAMERA". A name with no dot is returned whole,
     * since lastIndexOf gives -1 and the substring starts at 0.
     */
    public String getPermissionShortName(String permission)
    {
        if (permission.contains("LOCATION")) return "Location";
        if (permission.contains("STORAGE")) return "Storage";
        if (permission.contains("PHONE")) return "Phone";
        if (permission.contains("CONTACTS")) return "Contacts";
        return permission.substring(permission.lastIndexOf('.') + 1);
    }

    public boolean checkWriteSettingsEnabled()
    {
        // Below Android M, the check always counts as passed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Push notices are on where the push client is installed.
     */
    public static boolean isSPPEnabled()
    {
        return FileTools.isInstalledApplication(SPPManager.SPP_PACKAGE);
    }

    public static boolean isTablet()
    {
        return App.getInstance().getResources().getBoolean(R.bool.tablet_enabled);
    }
    
    public static boolean isHelpHiding()
    {
        return App.getInstance().getResources().getBoolean(R.bool.help_hiding);
    }

    /**
     * True only when the easy_mode_switch setting exists and equals 0. Any other value gives
     * false, and a missing setting is caught, printed and also gives false.
     */
    public static boolean isEasyMode(Context context)
    {
        boolean result = false;
        try {
            int easyModeSwitch = Settings.System.getInt(context.getContentResolver(), "easy_mode_switch");
            if (easyModeSwitch == 0) {
                result = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return(result);
    }


    /**
     * Lowercases Build.DEVICE with the default locale and tests whether it starts with
     * DEVICE_CAMERA_U; indexOf returning 0 means a prefix match, so a match later in the name does
     * not count.
     */
    public static boolean isInnerHelp()
    {
        final String device = Build.DEVICE;
    
        if (device.toLowerCase(Locale.getDefault()).indexOf(DEVICE_CAMERA_U) == 0)
        {
            Logger.i("[AppInfo]", "use InnerHelp");
            return true;
        }
        else
        {
            Logger.i("[AppInfo]", "No use InnerHelp");
            return false;
        }
    }


    /**
     * Uses the same prefix test as isInnerHelp but accepts either DEVICE_CAMERA_M or
     * DEVICE_CAMERA_U, so every device isInnerHelp accepts is accepted here too.
     */
    public static boolean isCamera()
    {
        final String device = Build.DEVICE;

        if ( (device.toLowerCase(Locale.getDefault()).indexOf(DEVICE_CAMERA_M) == 0) || (device.toLowerCase(Locale.getDefault()).indexOf(DEVICE_CAMERA_U) == 0))
        {
            Logger.i("[AppInfo]", "Camera model");
            return true;
        }
        else
        {
            Logger.i("[AppInfo]", "NOT Camera model");
            return false;
        }
    }

    /**
     * The decision rests only on the screen size check in isWVGA.
     */
    public static boolean isCheckInstalledGame() {
        final String device = Build.DEVICE;

        if (isWVGA()) {
            Logger.i("[AppInfo]", "check Installed Game");
            return true;
        }
        else
        {
            Logger.i("[AppInfo]", "NOT check Installed Game");
            return false;
        }
    }

    /**
     * True for a 480 by 800 display in either orientation, such as width 800 and height 480; every
     * other size, including 480 by 854, gives false.
     */
    private static boolean isWVGA() {
        return(((Environment.getDisplayWidth() == 480) && (Environment.getDisplayHeight() == 800)) || ((Environment.getDisplayWidth() == 800) && (Environment.getDisplayHeight() == 480)));        
    }

    public static boolean isGameInstalled() {
        return(mIsGameInstalled);
    }

    public static boolean isMusicLiveInstalled() {
        return(mIsMusicLiveInstalled);
    }

    public static boolean isLightStyle()
    {
        return App.getInstance().getResources().getBoolean(R.bool.style_override_light);
    }

    /**
     * The changed attributes only take effect once written back with setAttributes, which is why
     * lp is passed back. Any exception from the window is caught and logged, so the caller carries
     * on.
     */
    public static void enableNotificationBarWhileFullScreen(Activity act) {
        try {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        if (lp != null) {
            lp.privateFlags |= 0x200; // non-public window flag
            if (act.getWindow() != null)
                act.getWindow().setAttributes(lp);
        }
        } catch (Exception e) { e.printStackTrace(); Logger.e("GroupPlay", "WTF framework team!");}

    }
    public static String getScreenConfigurationQualifier() {
        return(mScreenConfigurationQualifier);
    }

    /**
     * Decided only by whether the package manager reports FEATURE_TELEPHONY; the phone type is
     * just logged. isWifiOnly is set before that logging call, so an exception thrown while
     * logging keeps the answer already computed.
     */
    public static boolean isWifiOnlyModel()
    {
        boolean isWifiOnly = false;
        try {
            boolean isAPhone = App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if(isAPhone) {
                isWifiOnly = false;
            }
            else {
                isWifiOnly = true;
            }
            Logger.logCallerInfo("isAPhone:" + isAPhone + ", type :" + ( (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType());
        }catch(Exception e){
            e.printStackTrace();
        }
        Logger.logCallerInfo("isWifiOnly:" + isWifiOnly);
        return isWifiOnly;
    }


    /**
     * Takes the top activity of the first running task and returns true when its package is one of
     * the two fixed package names. Any exception, including one from an empty task list, is
     * printed and gives false.
     */
    public static boolean IsSbeamOrGalleryForeground()
    {
        try {
            ComponentName topActivity = ((ActivityManager.RunningTaskInfo) ((ActivityManager) App.getInstance().getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).topActivity;
            String pkg = topActivity.getPackageName();
            if(pkg.equals("com.sec.android.directshare")) {
                Logger.logCallerInfo("sbeam is foreground!!");
                return true;
            }else if(pkg.equals("com.sec.android.gallery3d")) {
                Logger.logCallerInfo("gallery is foreground!!");
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
