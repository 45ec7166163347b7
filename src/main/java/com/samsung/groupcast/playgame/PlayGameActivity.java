/*
 * Runs the screen that lists games a user can launch inside a shared session and games they could
 * still download. onCreate takes the session objects handed over through ObjectStore ids in the
 * launching intent; each onResume then starts a GameListFiller task. That task builds the
 * installed list from a bundled or stored game XML, a cached download-list XML and launcher apps
 * that carry the right meta-data, then fills both adapters on the UI thread. Picking an installed
 * game launches it with session extras. Picking a downloadable game opens a market page, or first
 * stops the service and hands the request back to the main activity.
 */
package com.samsung.groupcast.playgame;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.RequestCode;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.MainQueue;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.messaging.MessagingClient;
import com.samsung.groupcast.net.wifi.RvfManager;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.playgame.PlayGameInstalledGamesListAdapter.GameItem;
import com.samsung.groupcast.playgame.PlayGameMoreGamesListAdapter.MoreGameItem;
import com.samsung.groupcast.session.controller.ContentBroker;
import com.samsung.groupcast.session.controller.SharedExperienceManager;
import com.samsung.groupcast.session.model.ParticipantInfo;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.tablet.TabletMainActivity;
import com.samsung.groupcast.update.UpdateCheckTask;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;
import com.samsung.groupcast.utility.XmlTools;
import com.samsung.groupcast.utility.HorizontalListView;
import com.samsung.groupcast.viewer.SharedExperienceActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the delegate of both list adapters, so taps on either list come back to
 * onInstalledGameItemSelected or onMoreGameItemSelected.
 */
public class PlayGameActivity extends
        SharedExperienceActivity implements
        PlayGameInstalledGamesListAdapter.Delegate,
        PlayGameMoreGamesListAdapter.Delegate {

    public  static final String PLAY_GAMES_SERVICE_TYPE = "PlayGames";
    /**
     * Tag used for this class's log lines.
     */
    private static final String        TAG = Logger.getTag(PlayGameActivity.class);
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
     */
    public  static final long          CACHE_INVALIDATE_TIME = 1000 * 60 * 60 * 24;
    /**
     * Bundle key holding the ObjectStore id under which mInstalledGames is kept across a saved
     * instance state.
     */
    private static final String        KEY_ALL_GAME_LIST_ID = "KEY_ALL_GAME_LIST_ID";
    /**
     * These three keys go into the intent that sendFinishIntent sends to the main activity,
     * carrying the market and package chosen in the install dialog.
     */
    public  static final String        GROUPPLAY_MARKET_REQUEST = "GROUPPLAY_MARKET_REQUEST";
    public  static final String        GROUPPLAY_PACKAGE = "GROUPPLAY_PACKAGE";
    public  static final String        GROUPPLAY_MARKET = "GROUPPLAY_MARKET";

    private ActionBar mActionBar;

    private ListView mInstalledItems;
    private HorizontalListView mDownloadItems;

    /**
     * Built again from scratch by every GameListFiller run. parseAppListFromXML swaps in a new
     * list, and the later steps append to it.
     */
    private ArrayList<PlayGameInstalledGamesListAdapter.GameItem> mInstalledGames = new ArrayList<PlayGameInstalledGamesListAdapter.GameItem>();
    /**
     * Games from the cached download list that are not installed. Filled on the worker thread and
     * read by fillMoreGamesList on the UI thread.
     */
    private ArrayList<PlayGameMoreGamesListAdapter.MoreGameItem> mDownloadableGames = new ArrayList<PlayGameMoreGamesListAdapter.MoreGameItem>();

    private PlayGameInstalledGamesListAdapter mListAdapter;
    private PlayGameMoreGamesListAdapter mMoreListAdapter;

    private View mContentView;

    /**
     * Non-null only while a fill task is running. onResume checks it so only one task starts, and
     * both onPostExecute and onCancelled reset it.
     */
    private GameListFiller mGameListFiller = null;
    /**
     * Taken from EXTRA_IS_SERVER in onCreate. Both the intent path and a restore from saved state
     * read it from the launching intent.
     */
    private boolean        mIsServer = false;

    /**
     * Built once in onCreate and reused. Each tap on a downloadable game creates a fresh dialog
     * from it.
     */
    private android.app.AlertDialog.Builder mInstallGameDialogBuilder = null;
    /**
     * Stored just before the install dialog is shown and read later by sendFinishIntent, so they
     * must be set before StopSvcAndDisconnectWifiAndLaunchMarket runs.
     */
    private String mInstallGameDialogMarket = null;
    private String mInstallGameDialogPackage = null;

    /**
     * Holds the Bundle given to onCreate until restoreFromSavedState or clearSavedState consumes
     * it and sets it back to null.
     */
    private Bundle mSavedState = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * 1000 * 60 * 5 = 300,000 ms, which is five minutes.
     */
    public static final long   UPDATE_RETRY_TIME  = 1000 * 60 * 5;      // re-try delay
    public static final String XML_STORE_DIR      = "GameList";
    public static final String XML_FILE           = "game_list.xml";
    public static final String XML_FILE_REMOTE    = "groupplay_moregame.xml";
    public static final String XML_FILE_REMOTE_VERSION = "groupplay_moregame_version.xml";

    /**
     * Intent keys whose int values are ObjectStore ids.
     * startActivityTakingOwnershipOfSessionAndSharingStuff writes them and onCreate releases them.
     */
    public static final String EXTRA_SESSION_STORE_ID               = "EXTRA_SESS";
    public static final String EXTRA_CONTENT_BROKER_ID              = "EXTRA_CB";
    public static final String EXTRA_SHARED_EXPERIENCE_MANAGER      = "EXTRA_SXM";
    public static final String EXTRA_IS_SERVER = "EXTRA_SRV";


    /***********************************************************************************************
     *
     * Control lifecycle
     *
     **********************************************************************************************/

    private void restoreFromSavedState()
    {
        // Restores the game list only when the Bundle's OBJECT_STORE_HASH still matches a valid
        // store, so an id from a store that no longer exists is never released. Nulling
        // mSavedState afterwards turns the second call from onResume into a no-op.
        Logger.dx(getClass(), "restoreFromSavedState", null, "savedState", mSavedState);

        if (mSavedState != null) {

            // restore game list
            if (mSavedState.containsKey("OBJECT_STORE_HASH")
                    && ObjectStore.isValid(mSavedState.getInt("OBJECT_STORE_HASH"))
                    && mSavedState.containsKey(KEY_ALL_GAME_LIST_ID))
            {
                int allgameStoredId = mSavedState.getInt(KEY_ALL_GAME_LIST_ID);
                mInstalledGames = (ArrayList<GameItem>) ObjectStore.release(allgameStoredId);
            }

            mSavedState = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        // Releases any id still held from an earlier restore before a new one is retained, so each
        // save holds at most one list.
        clearSavedState();

        // The hash is written even when no list is stored, so restoreFromSavedState can still
        // check it. The list id is added only for a non-empty list.
        outState.putInt("OBJECT_STORE_HASH", ObjectStore.getHash());

        if (mInstalledGames != null && mInstalledGames.size() > 0) {
            outState.putInt(KEY_ALL_GAME_LIST_ID, ObjectStore.retain(mInstalledGames));
        }

        super.onSaveInstanceState(outState);
    }

    private void clearSavedState()
    {
        // Releases the stored list id if the pending Bundle still holds one. Without this the
        // retained list would stay in ObjectStore after the activity is gone.
        Logger.dx(getClass(), "clearSavedState", null, "savedState", mSavedState);

        if (mSavedState != null && mSavedState.containsKey(KEY_ALL_GAME_LIST_ID)) {
            ObjectStore.release(mSavedState.getInt(KEY_ALL_GAME_LIST_ID));
        }

        mSavedState = null;
    }

    /**
     * Returns to the main screen when the session can't be restored.
     */
    private void closeActivity() {
        // Clears the back stack above the main (or tablet main) activity. The -1 hash tells that
        // activity there is no store to reuse.
        Intent finishIntent;
        if (App.isTablet()) {
            finishIntent = new Intent(App.getInstance(), TabletMainActivity.class);
        } else {
            finishIntent = new Intent(App.getInstance(), MainActivity.class);
        }
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finishIntent.putExtra("ObjectStoreHash", -1);
        startActivity(finishIntent);
        finish();
    }

    /**
     * Fails over to the main screen when the intent's ObjectStoreHash is missing (default -1) or
     * stale, or when the session id yields no Session. Otherwise it either takes ownership of the
     * session objects from the intent or restores the saved game list, then inflates the layout,
     * wires both adapters to their list views and prepares the install dialog. Both close paths
     * return at once, so no views are set up.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.w(TAG, "[onCreate] version:" + App.getVersionName());

        int objectStoreHash = getIntent().getIntExtra("ObjectStoreHash", -1);

        if (!ObjectStore.isValid(objectStoreHash)) {

            // the object store is no longer valid, so simply finish this
            // Activity and go back to the main screen
            closeActivity();
            return;
        }

        if (!App.isLandscapeEnabled()) {
            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != this.getRequestedOrientation())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (savedInstanceState == null) {
            // no saved state, so all the info needed to restore the session
            // should be present in the intent
            Logger.wx(getClass(), "onCreate", "no saved state, creating session from intent");

            Intent intent = getIntent();
            int sessionId               = intent.getIntExtra(EXTRA_SESSION_STORE_ID, 0);
            int contentBrokerId         = intent.getIntExtra(EXTRA_CONTENT_BROKER_ID, 0);
            int sharedExperienceManagerId = intent.getIntExtra(EXTRA_SHARED_EXPERIENCE_MANAGER, 0);

            // The broker and manager ids are released only when the session is present. If it is
            // missing, the activity closes without releasing them.
            Session session = (Session) ObjectStore.release(sessionId);

            if (session != null) {
                setShareExperienceObjects(session, (ContentBroker) ObjectStore.release(contentBrokerId),
                        (SharedExperienceManager) ObjectStore.release(sharedExperienceManagerId));
            } else {
                closeActivity();
                return;
            }

            mIsServer = intent.getBooleanExtra(EXTRA_IS_SERVER, false);

        } else {
            Logger.wx(getClass(), "onCreate", "restoring saved state");
            mSavedState = savedInstanceState;
            restoreFromSavedState();
            mIsServer = getIntent().getBooleanExtra(EXTRA_IS_SERVER, false);
        }

        mContentView = getLayoutInflater().inflate(R.layout.play_game_together, null);
        setContentView(mContentView);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.start_play_games_and_more);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);

        TextView installedListHeader = (TextView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.play_game_together_installedgame_list_header, null, false);
        installedListHeader.setText(getString(R.string.tag_play_game_installed_games));

        mDownloadItems = (HorizontalListView)mContentView.findViewById(R.id.play_game_download_games);
        mMoreListAdapter = new PlayGameMoreGamesListAdapter(this);
        mMoreListAdapter.setDelegate(this);
        mMoreListAdapter.clear();
        mMoreListAdapter.attachListView(mDownloadItems);

        mInstalledItems = (ListView)mContentView.findViewById(R.id.play_game_installed_games);
        // The header is added before the adapter is attached. Passing false makes the header row
        // non-selectable.
        mInstalledItems.addHeaderView(installedListHeader, null, false);
        mListAdapter = new PlayGameInstalledGamesListAdapter(this);
        mListAdapter.setDelegate(this);
        mListAdapter.clear();
        mListAdapter.attachListView(mInstalledItems);

        mInstallGameDialogBuilder = new android.app.AlertDialog.Builder(this);
        mInstallGameDialogBuilder.setTitle(getString(R.string.play_game_dialog_internet_title));
        mInstallGameDialogBuilder.setMessage(String.format(getString(R.string.play_game_dialog_internet_text), getString(R.string.tag_app_name_groupplay_englishOnly)));
        // Confirming the dialog takes the path that stops the service and reconnects Wi-Fi before
        // handing off to the market. Cancel just dismisses.
        mInstallGameDialogBuilder.setPositiveButton(getString(R.string.tag_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                StopSvcAndDisconnectWifiAndLaunchMarket();
            }
        });
        mInstallGameDialogBuilder.setNegativeButton(getString(R.string.tag_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Cancels a running fill task, so its UI posts stop and its progress dialog is dismissed
     * through onCancelled. Saved-state cleanup and dialog dismissal are skipped on a mere
     * configuration change, so the retained list can survive the recreate.
     */
    @Override
    protected void onDestroy() {

        if (mGameListFiller != null) {
            mGameListFiller.cancel(true);
            mGameListFiller = null;
        }

        if (!isChangingConfigurations() || isFinishing()) {
            clearSavedState();
            dismissProgressDialog();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-enables the list that onInstalledGameItemSelected disabled when a game was launched.
        if (mInstalledItems != null) {
            mInstalledItems.setEnabled(true);
        }

        restoreFromSavedState();

        if (mContentView != null) {
            // Posting to the content view delays the fill task until the view is attached. The
            // null check keeps a second resume from starting a parallel task.
            mContentView.post(new Runnable(){
                @Override
                public void run() {
                    if (mGameListFiller == null) {
                        mGameListFiller = new GameListFiller();
                        mGameListFiller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                    }
                }
            });
        }

        super.onResume();
    }

    /***********************************************************************************************
     *
     * UI events handling
     *
     **********************************************************************************************/

    @SuppressWarnings("deprecation")
    @Override
    public void onInstalledGameItemSelected(GameItem item) {

        // Disables the list so repeated taps cannot launch twice. onResume enables it again when
        // the user comes back.
        mInstalledItems.setEnabled(false);

        StatLog.getInstance().countGame(item);

        if (item == null) {
            Logger.logCallerInfo("Null item received");
            return;
        }

        PackageManager pm = getPackageManager();
        if (pm == null) {
            Logger.logCallerInfo("Could not obtain Package manager");
            return;
        }

        // The user name comes from the session channel's user info when a channel exists;
        // otherwise it comes from Environment.
        String userName;
        if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null) {
            userName = getSharedExperienceManager().getSessionChannel().getUserInfo().getName();
        } else {
            // fallback just in case it's null(should never be happened)
            userName = Environment.getUserName();
        }

        // getLaunchIntentForPackage returns null for a package with no launcher activity, so the
        // method stops there.
        Intent intent = pm.getLaunchIntentForPackage(item.getPackageName());
        if (intent == null) {
            Logger.logCallerInfo("Could not obtain intent from Package manager");
            mInstalledItems.setEnabled(true);
            return;
        }

        // The game receives the user's display name and the messaging interface name as extras.
        // SINGLE_TOP reuses an existing top instance of the game's activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("DeviceName", userName);
        intent.putExtra("netIF", MessagingClient.DefaultInfaceName);

        // Any failure to start the game shows a non-cancelable dialog instead of crashing.
        try {
            startActivity(intent);
        } catch (Exception e1) {
            mInstalledItems.setEnabled(true);
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setMessage(getString(R.string.launching_app_failed));
            ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            ad.show();
        }
    }

	/**
	 * Opens the market at once only for a server device on a phone model with a working network.
	 * In every other case it records the market and package and asks the user first, because the
	 * confirm path stops the service and changes Wi-Fi before launching.
	 */
	@Override
	public void onMoreGameItemSelected(MoreGameItem v) {

        if (!mIsServer || App.isWifiOnlyModel() || !Environment.isNetworkAvailable()) {
            Logger.logCallerInfo("show ending popup");
            mInstallGameDialogMarket = "samsung";
            mInstallGameDialogPackage = v.getAppId();
            android.app.AlertDialog alert = mInstallGameDialogBuilder.create();
            alert.show();
        } else {
            launchMarket("samsung", v.getAppId(), this);
        }

	}

    /**
     * Builds a VIEW intent for the named market. For the second market, a product-detail URI is
     * used when its store app is installed, and a web page otherwise. When the caller is
     * MainActivity, the intent also clears the top, carries the current store hash and finishes
     * the caller. If no activity can handle the intent, a dialog names the market app; a null
     * market does nothing.
     */
    public static void launchMarket(String market, String packageName, Activity activity)
    {
        if(market != null) {
            String marketApp = "?";
            Intent marketIntent = null;
            try {
                if(market.equals("google")) {
                    marketApp = "GooglePlay";
                    marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                } else if(market.equals("samsung")) {
                    marketApp = "SamsungApps";

                    if (UpdateCheckTask.isSamsungappsInstalled())
                    {
                        marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName));
                    }
                    else
                    {
                        marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("http://apps.samsung.com/mw/apps311.as"));
                    }
                }

                if (activity instanceof MainActivity) {
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    marketIntent.putExtra("ObjectStoreHash", ObjectStore.getHash());
                    activity.startActivity(marketIntent);
                    activity.finish();
                } else {
                    activity.startActivity(marketIntent);
                }
            } catch (ActivityNotFoundException e1) {
                AlertDialog ad = new AlertDialog.Builder(activity).create();
                ad.setCancelable(false);
                ad.setMessage(String.format(activity.getString(R.string.no_market_app), marketApp));
                ad.setButton(DialogInterface.BUTTON_POSITIVE,
                        activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                ad.show();
            }
        }
    }

    /**
     * Parses each appInfo element into a MoreGameItem in document order. It returns an empty list
     * when the XML cannot be parsed or has no such elements, never null.
     */
    public static ArrayList<MoreGameItem> getDownloadListFromXML(InputStream input) {
        ArrayList<MoreGameItem> moreList = new ArrayList<MoreGameItem>();

        Document doc = XmlTools.getDom(input);
        if (doc == null) {
            return moreList;
        }

        NodeList nl = doc.getElementsByTagName("appInfo");
        if (nl == null) {
            return moreList;
        }

        for (int i = 0; i < nl.getLength(); i++) {
            Element elem = (Element) nl.item(i);
            String productID = XmlTools.getValue(elem, "productID");

            // productName is read from the first matching child's text content rather than through
            // XmlTools.getValue. A missing element gives an empty name.
            NodeList productNameNodes = elem.getElementsByTagName("productName");
            String productName = "";
            if (productNameNodes.getLength() > 0) {
                productName = productNameNodes.item(0).getTextContent();
            }
            String appId = XmlTools.getValue(elem, "appId");
            String screenShotImgURL = XmlTools.getValue(elem, "screenShotImgURL");
            String productIconImgURL = XmlTools.getValue(elem, "productIconImgURL");
            String currencyUnit = XmlTools.getValue(elem, "currencyUnit");
            String price = XmlTools.getValue(elem, "price");
            String discountPrice = XmlTools.getValue(elem, "discountPrice");
            String discountFlag = XmlTools.getValue(elem, "discountFlag");
            String versionName = XmlTools.getValue(elem, "versionName");
            String versionCode = XmlTools.getValue(elem, "versionCode");
            String realContentSize = XmlTools.getValue(elem, "realContentSize");
            String sellerName = XmlTools.getValue(elem, "sellerName");
            MoreGameItem item = new MoreGameItem(productID, productName, appId, screenShotImgURL, productIconImgURL, currencyUnit, price, discountPrice, discountFlag, versionName, versionCode, realContentSize, sellerName);
            moreList.add(item);
        }

        return moreList;
    }

    /**
     * Retains the session, broker and manager in ObjectStore and passes only their ids and the
     * store hash. The new activity's onCreate releases them, so the caller gives up ownership.
     */
    public static void startActivityTakingOwnershipOfSessionAndSharingStuff(Activity where,
                                                                           Session session, ContentBroker broker,
                                                                           SharedExperienceManager manager,
                                                                           boolean isServer) {
        Verify.notNull("caller", where);
        Verify.notNull("session", session);
        Verify.notNull("content broker", broker);
        Verify.notNull("shared experience manager", manager);

        Intent intent = new Intent(where, PlayGameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PlayGameActivity.EXTRA_SESSION_STORE_ID, ObjectStore.retain(session));
        intent.putExtra(PlayGameActivity.EXTRA_CONTENT_BROKER_ID, ObjectStore.retain(broker));
        intent.putExtra(PlayGameActivity.EXTRA_SHARED_EXPERIENCE_MANAGER, ObjectStore.retain(manager));
        intent.putExtra("ObjectStoreHash", ObjectStore.getHash());

        // Both branches write the extra, so onCreate always finds an explicit value.
        if (isServer)
            intent.putExtra(PlayGameActivity.EXTRA_IS_SERVER, true);
        else
            intent.putExtra(PlayGameActivity.EXTRA_IS_SERVER, false);

        where.startActivityForResult(intent, RequestCode.PLAY_GAME_PICKER);
    }

    /***********************************************************************************************
     *
     * XML parsing
     *
     **********************************************************************************************/

    private void parseAppListFromXML(InputStream input) {
        // Replaces mInstalledGames with a new list of the XML's game entries that pass the device
        // filters and whose package is installed. If the XML cannot be parsed, the stored game XML
        // version in Preferences is reset and the list stays empty.
        mInstalledGames = new ArrayList<GameItem>();
        String currentCountry  = Environment.getObscuredCountryIso();
        String cscCountry = Environment.getCSCCountry();
        String currentResolution = String.valueOf(Environment.getDisplayWidth())+"x"+String.valueOf(Environment.getDisplayHeight());
        String currentModel = Environment.getBuildModel();

        Document doc = XmlTools.getDom(input);
        if (doc == null) {
            Preferences.setGameXmlVersion("0");
            return;
        }

        NodeList nl = doc.getElementsByTagName("game");
        if (nl == null) { return; }

        for (int i = 0; i < nl.getLength(); i++) {
            boolean isListCheck = true;
            Element elem = (Element) nl.item(i);
            String title = XmlTools.getValue(elem, "title");
            String developer = XmlTools.getValue(elem, "developer");
            String market = XmlTools.getValue(elem, "market");
            String viewCountry = XmlTools.getValue(elem, "viewCountry");
            String viewResolution = XmlTools.getValue(elem, "viewResolution");
            String notViewCscCountry = XmlTools.getValue(elem, "notViewCscCountry");
            String notViewModel = XmlTools.getValue(elem, "notViewModel");
            String apk = XmlTools.getValue(elem, "package");
            String icon = XmlTools.getValue(elem, "icon");
            String iconUrl = XmlTools.getValue(elem, "iconUrl");
            Bitmap bmp = null;
            try {
                // The icon field is base64 image data. An icon that decodes to no bytes leaves bmp
                // null, and bad base64 is logged and also leaves bmp null.
                byte[] img = Base64.decode(icon, Base64.DEFAULT);
                if (img.length > 0)
                    bmp = BitmapFactory.decodeByteArray(img, 0, img.length);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The filters run in order: viewCountry, viewResolution, notViewCscCountry,
            // notViewModel. Only the first step can set isListCheck to true. So once a later step
            // sets it false, for example when the country matches but viewResolution lists no
            // entry for this display's "widthxheight", nothing sets it back and the game is
            // dropped.
            if(viewCountry.length()>0 && currentCountry != null ) {
                if (StringTools.isContains(viewCountry, currentCountry.toUpperCase(), ";"))
                    isListCheck = true;
                else
                    isListCheck = false;
            } else if(viewCountry.length() == 0) {
                isListCheck = true;
            }
            Logger.logCallerInfo("after county isListCheck:" + isListCheck);
            if(viewResolution.length() >0 && currentResolution != null) {
                if (StringTools.isContains(viewResolution, currentResolution, ";") && isListCheck == true)
                    isListCheck = true;
                else
                    isListCheck = false;
            }
            Logger.logCallerInfo("after res isListCheck:" + isListCheck);
            // Unlike the country and resolution checks, these two lists exclude: a match with the
            // CSC country or the build model hides the game.
            if(notViewCscCountry.length() >0 && (null != cscCountry && StringTools.isContains(notViewCscCountry, cscCountry.toUpperCase(), ";")))
                isListCheck = false;
            Logger.logCallerInfo("after csc isListCheck:" + isListCheck);
            if(notViewModel.length()>0 && currentModel != null ) {
                if (StringTools.isContains(notViewModel, currentModel, ";") && isListCheck == true)
                    isListCheck = false;
            }
            Logger.logCallerInfo("after not view isListCheck:" + isListCheck);

            // Even an entry that passes the filters is listed only if its package is installed on
            // this device.
            if(isListCheck) {
                if (FileTools.isInstalledApplication(apk)) {
                    GameItem item = new GameItem(title, apk, developer, market, iconUrl, bmp, 0);
                    mInstalledGames.add(item);
                }
            }
        }
    }

    /**
     * Adds every launcher app whose manifest meta-data has "GroupPlay" set to the Boolean TRUE
     * instance and that is not already in mInstalledGames. The set built first stops duplicates of
     * games already taken from the XML. It must run after the XML parsing, and it always returns
     * true.
     */
    private boolean loadInstalledGamesWithMetaData() {
        HashSet<String> installedGamesSet = new HashSet<String>();

        if (this.mInstalledGames != null) {
            for (GameItem item : this.mInstalledGames) {
                installedGamesSet.add(item.getPackageName());
            }
        }

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
        Iterator<ResolveInfo> i = pkgAppsList.iterator();

        while(i.hasNext())
        {
            ResolveInfo info = i.next();
            try {
                // A package that disappears between the query and this lookup throws
                // NameNotFoundException, which is logged, and the scan goes on.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(info.activityInfo.applicationInfo.packageName, PackageManager.GET_META_DATA);
                if (ai.metaData != null && ai.metaData.containsKey("GroupPlay")) {
                    Object isGroupPlay = ai.metaData.get("GroupPlay");
                    if ( isGroupPlay == Boolean.TRUE && !installedGamesSet.contains(ai.packageName)) {
                        GameItem gameItem = new GameItem(
                                getPackageManager().getApplicationLabel(ai).toString(),
                                ai.packageName,
                                "",
                                "",
                                getPackageManager().getDrawable(ai.packageName, ai.icon, ai), 0);
                        this.mInstalledGames.add(gameItem);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

	/**
	 * Rebuilds both game lists off the UI thread and pushes them into the adapters through
	 * runOnUiThread. A progress dialog is shown in onPreExecute and dismissed on completion or
	 * cancellation.
	 */
	private class GameListFiller extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(PlayGameActivity.this, "", getString(R.string.viewer_content_loading));
            super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
            // Skips all work while the activity is changing configuration, so the list restored
            // from saved state is left as it is.
            if (!isChangingConfigurations()) {

                if (mInstalledGames != null) {
                    mInstalledGames.clear();
                }
                mDownloadableGames.clear();

                //read in app xml
                parseInappGameXml();
                parseCachedGameXml();

                //add installed apps
                loadInstalledGamesWithMetaData();


                fillInstalledGamesList();
                fillMoreGamesList();
            }

            return null;
		}

        /**
         * Participant counts are refreshed only after the adapters have been filled, so every
         * listed game can get its count.
         */
        @Override
        protected void onPostExecute(String result) {
            mGameListFiller = null;

            PlayGameActivity.this.updateParticipantsCount();
            dismissProgressDialog();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(String result) {
            mGameListFiller = null;
            dismissProgressDialog();
        }

		/**
		 * Reads game_list.xml from the app's private GameList directory. When
		 * UpdateCheckTask.getPD() is non-null, it instead reads XML_FILE_REMOTE from a fixed
		 * external-storage path. If that file cannot be opened, it falls back to the bundled raw
		 * game_list resource; null is returned only if both fail.
		 */
		private InputStream getInputXml() {
			InputStream f = null;
			File dir = getDir(XML_STORE_DIR, MODE_PRIVATE);
			String fileName = dir.getAbsolutePath() + "/" + XML_FILE;
			if (UpdateCheckTask.getPD() != null) {
				fileName = "/mnt/sdcard/" + XML_FILE_REMOTE;
			}

			try {
				f = new FileInputStream(fileName);
			} catch (FileNotFoundException e1) {
			}

			if (f == null) {
				try {
					f = getResources().openRawResource(R.raw.game_list);
				} catch (Resources.NotFoundException e) {
				}
			}
			return f;
		}

		/**
		 * The stream is closed only after parsing succeeds, and an IOException from closing is
		 * logged.
		 */
		private void parseInappGameXml() {
			try {
				InputStream f = getInputXml();
				if (f != null) {
					parseAppListFromXML(f);
					f.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        /**
         * Reads more_list.xml from the private GameList directory, if present. Each entry whose
         * appId is installed becomes an installed GameItem with its icon URL and no bitmap; every
         * other entry is added to mDownloadableGames.
         */
        private void parseCachedGameXml()
        {
            File dir = getDir(XML_STORE_DIR, MODE_PRIVATE);
            String destFile = dir.getAbsolutePath() + "/more_list.xml";

            String result = FileTools.readFileAsString(destFile);

            if (result != null)
            {
                InputStream input = new ByteArrayInputStream(result.getBytes());
                ArrayList<MoreGameItem> cachedGameList = getDownloadListFromXML(input);

                for (MoreGameItem moreGameItem : cachedGameList)
                {
                    if (!FileTools.isInstalledApplication(moreGameItem.getAppId()))
                    {
                        mDownloadableGames.add(moreGameItem);
                    }
                    else
                    {
                        mInstalledGames.add(new GameItem(
                                moreGameItem.getProductName(),
                                moreGameItem.getAppId(),
                                moreGameItem.getSellerName(),
                                "samsung",
                                moreGameItem.getProductIconImgURL(),
                                null, 0
                        ));
                    }
                }
            }
        }

		/**
		 * Posts one clear and then one add per game to the UI thread. Since the posts run in
		 * order, the clear always comes first. When the task is cancelled, the remaining adds are
		 * not posted.
		 */
		private void fillInstalledGamesList()
        {
            if (mListAdapter != null)
            {
                PlayGameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListAdapter.clear();
                    }
                });

                for (final GameItem item : mInstalledGames)
                {
                    if (!isCancelled())
                    {
                        PlayGameActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListAdapter.addInstalledGameItem(item);
                            }
                        });
                    }
                    else
                    {
                        return;
                    }
                }
            }
		}

		/**
		 * Runs entirely on the UI thread. With no downloadable games it hides the horizontal list
		 * and shows the no-game layout if the layout has one; otherwise it shows the list and adds
		 * each item before notifying the adapter.
		 */
		private void fillMoreGamesList() {
			PlayGameActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run()
                {
                    mMoreListAdapter.clear();
                    if (mDownloadableGames.isEmpty())
                    {
                        mDownloadItems.setVisibility(View.GONE);
                        LinearLayout blankLayout = (LinearLayout) mContentView.findViewById(R.id.play_game_more_item_no_game_layout);
                        if (blankLayout != null) {
                            blankLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        mDownloadItems.setVisibility(View.VISIBLE);
                        for (final MoreGameItem item : mDownloadableGames) {
                            mMoreListAdapter.addMoreGameItem(item);
                        }
                    }

                    mMoreListAdapter.notifyDataSetChanged();
				}
			});
		}
    }

    /***********************************************************************************************
     *
     * HandleSharedExperienceEvent specific implementation
     *
     **********************************************************************************************/

    @Override
    public void onPeerChanged() {
        // Any peer change recounts how many participants are in each game.
        updateParticipantsCount();
    }

    /***********************************************************************************************
     *
     * Participants handling specific methods
     *
     **********************************************************************************************/

    private void updateParticipantsCount() {

		// getParticipantsCount returns null when there is no session channel, and that null is
		// passed straight to the adapter.
		HashMap<String, Integer> participantsCount = getParticipantsCount();
		mListAdapter.updateParticipantsCount(participantsCount);
    }

    /**
     * For each user with participant info, each joined-activity string minus its first five
     * characters is used as a key, and the map counts how many entries share that key. For
     * example, two users who both joined "abcdecom.game.x" give the map entry "com.game.x" → 2.
     * Strings shorter than five characters are skipped.
     */
    private HashMap<String, Integer> getParticipantsCount() {
        HashMap<String, Integer> mCountMap = null;

        if (getSharedExperienceManager() != null && getSharedExperienceManager().getSessionChannel() != null)
        {
            Collection<String> usersName = getSharedExperienceManager().getSessionChannel().getUsersName();
            Iterator<String> userNamesIterator = usersName.iterator();

            mCountMap = new HashMap<String, Integer>();

            while (userNamesIterator.hasNext()) {
                String name = (String) userNamesIterator.next();
                ParticipantInfo participantInfo = getSharedExperienceManager().getSessionChannel()
                        .getParticipantInfo(name);
                if (participantInfo != null) {
                    HashSet<String> activities = participantInfo.getJoinedActivities();
                    Iterator<String> activitiesIterator = activities.iterator();
                    while (activitiesIterator.hasNext()) {
                        String s = (String) activitiesIterator.next();
                        try {
                            s = s.substring(5);
                        } catch (IndexOutOfBoundsException e) {
                            s = null;
                        }

                        Integer count = mCountMap.get(s);
                        if (count == null) {
                            count = 0;
                        }

                        if (s != null) {
                            mCountMap.put(s, count + 1);
                        }
                    }
                }
            }
        }

        return mCountMap;
    }

    /**
     * Up/home finishes the activity. Every item is reported as handled, whatever its id.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Reports PLAY_GAMES_SERVICE_TYPE as this activity's name to the SharedExperienceActivity base
	 * class.
	 */
	@Override
	public String getCurrentActivityName() {
		return PLAY_GAMES_SERVICE_TYPE;
	}

    /**
     * Shows a progress dialog, stops the service through whichever main activity instance exists,
     * and detaches the Wi-Fi listener from any activity. With an RVF hotspot on and a Wi-Fi-only
     * model or no network, it releases the hotspot, turns Wi-Fi on after a delay and, after a
     * second delay, dismisses the dialog and sends the market request to the main activity. With
     * no hotspot, it disconnects from the current access point and does the same after a single
     * delay.
     */
    public void StopSvcAndDisconnectWifiAndLaunchMarket() {
        Logger.logCallerInfo("show progress");
        showProgressDialog();
        if (App.isTablet()) {
            Logger.logCallerInfo("1");
            if (TabletMainActivity.getAct() != null) {
                Logger.logCallerInfo("2");
                TabletMainActivity
                        .getAct()
                        .stopGroupPlayService();
            }
        } else {
            Logger.logCallerInfo("1");
            if (MainActivity.getAct() != null) {
                Logger.logCallerInfo("2");
                MainActivity
                        .getAct()
                        .stopGroupPlayService();
            }
        }

        WifiUtils.getInstance().getWifiListener().setActivity(null);

        if (RvfManager.getInstance().isRvfHotspotEnabled()) {
            Logger.logCallerInfo("App.isWifiOnlyModel():" + App.isWifiOnlyModel()
                                 + " Environment.isNetworkAvailable():" + Environment.isNetworkAvailable());
            if (App.isWifiOnlyModel() ||
                !Environment.isNetworkAvailable()) {
                RvfManager.getInstance().releaseRvfHotspot();
                MainQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logCallerInfo("turn on wifi");
                        WifiUtils.getInstance().getWifiManager().setWifiEnabled(true);
                        MainQueue.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logCallerInfo("4");
                                dismissProgressDialog();
                                Logger.logCallerInfo("5");
                                sendFinishIntent();
                            }
                        }, 6000);
                    }}, 600);
            } else {
                dismissProgressDialog();
                sendFinishIntent();
            }

        } else {
            Logger.logCallerInfo("disconnect wifi");
            WifiUtils.getInstance().disconnectFromCurrentAP();
            MainQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!WifiUtils.getInstance().isWifiEnabled()) {
                        Logger.logCallerInfo("turn on wifi");
                        WifiUtils.getInstance().getWifiManager().setWifiEnabled(true);
                    }
                    Logger.logCallerInfo("4");
                    dismissProgressDialog();
                    Logger.logCallerInfo("5");
                    sendFinishIntent();
            }}, 3000);
        }
    }

    /**
     * Skips showing the dialog while the activity is finishing, so no dialog is attached to a
     * closing window. This also replaces any reference held in mProgressDialog.
     */
    private void showProgressDialog()
    {
        if (PlayGameActivity.this.isFinishing()) {
            Logger.i(getClass().toString(), "showAddFilesProgressDialog ending...");
            return;
        } else {
            mProgressDialog = ProgressDialog.show(PlayGameActivity.this, "", getString(R.string.tag_presentation_status_connecting));
        }
    }

    /**
     * Any exception from dismiss is caught and logged, so teardown paths that call this cannot
     * crash. The reference is cleared only after a successful dismiss.
     */
    private void dismissProgressDialog()
    {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the stored market and package to the main (or tablet main) activity with
     * GROUPPLAY_MARKET_REQUEST set, together with the current store hash. This activity is not
     * finished here, but CLEAR_TOP removes it from the stack.
     */
    private void sendFinishIntent() {
        Intent finishIntent;
        if (App.isTablet()) {
            finishIntent = new Intent(App.getInstance(), TabletMainActivity.class);
        } else {
            finishIntent = new Intent(App.getInstance(), MainActivity.class);
        }

        finishIntent.putExtra(GROUPPLAY_MARKET_REQUEST, true);
        finishIntent.putExtra(GROUPPLAY_MARKET, mInstallGameDialogMarket);
        finishIntent.putExtra(GROUPPLAY_PACKAGE, mInstallGameDialogPackage);
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finishIntent.putExtra("ObjectStoreHash", ObjectStore.getHash());
        startActivity(finishIntent);
    }
}
