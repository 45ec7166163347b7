/*
 * Records app feature usage by inserting a row holding an app id and a GPxx feature code into a
 * system context-provider log through a ContentResolver. A singleton, created on first use, builds
 * a map once from StatLog.Menu codes to BigDataMenu values. pushLog either logs a BigDataMenu
 * directly or first translates a StatLog.Menu through that map. Inserts are skipped when the
 * provider package is missing or older than version 2, and insert failures are only logged.
 */
package com.samsung.groupcast.application;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;

public class StatBigDataLog {

	private static final String  TAG = StatBigDataLog.class.getSimpleName();
	/**
	 * Set on the first getInstance call and reused afterwards. The constructor is private, so this
	 * is the only instance.
	 */
	private static StatBigDataLog     instance;
	
	/**
	 * Keyed by StatLog.Menu.getCode(). It is filled once in the constructor and afterwards only
	 * read, by pushLog(StatLog.Menu). Insertion order follows StatLog.Menu.values().
	 */
	private final LinkedHashMap<String, BigDataMenu> mMatchMenu;
	private StatBigDataLog() {
		// Called for its effect before the menu map is built; the returned instance is not kept.
		StatLog.getInstance();
		mMatchMenu = new LinkedHashMap<String, BigDataMenu>();
		initializeMenuCounter();
	}
	
	/**
	 * Maps every StatLog.Menu constant by its code. The listed constants go to the BigDataMenu of
	 * the same name and any other constant goes to UNKNOW (code GP00). If two constants share a
	 * code, the later put overwrites the earlier one. START and END are never produced here, so
	 * they reach bigdataLog only through pushLog(BigDataMenu).
	 */
	private void initializeMenuCounter() {
		
		for( StatLog.Menu menu : StatLog.Menu.values() ) {
			switch( menu ) {
			case CREATE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.CREATE );
				break;
			case JOIN:
				mMatchMenu.put( menu.getCode(), BigDataMenu.JOIN );
				break;
			case HELP:
				mMatchMenu.put( menu.getCode(), BigDataMenu.HELP );
				break;
			case MUSIC:
				mMatchMenu.put( menu.getCode(), BigDataMenu.MUSIC );
				break;
			case IMAGE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.IMAGE );
				break;
			case DOC:
				mMatchMenu.put( menu.getCode(), BigDataMenu.DOC );
				break;
			case GAME:
				mMatchMenu.put( menu.getCode(), BigDataMenu.GAME );
				break;
			case VIDEO:
				mMatchMenu.put( menu.getCode(), BigDataMenu.VIDEO );
				break;
			case DRAWING_MODE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.DRAWING_MODE );
				break;
			case VIEW_MODE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.VIEW_MODE );
				break;
			case PEN_SETTING:
				mMatchMenu.put( menu.getCode(), BigDataMenu.PEN_SETTING );
				break;
			case ERASER_SETTINGS:
				mMatchMenu.put( menu.getCode(), BigDataMenu.ERASER_SETTINGS );
				break;
			case ERASE_ALL:
				mMatchMenu.put( menu.getCode(), BigDataMenu.ERASE_ALL );
				break;
			case ADD:
				mMatchMenu.put( menu.getCode(), BigDataMenu.ADD );
				break;
			case REMOVE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.REMOVE );
				break;
			case PRIVATE_MODE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.PRIVATE_MODE );
				break;
			case COLLAGE:
				mMatchMenu.put( menu.getCode(), BigDataMenu.COLLAGE );
				break;
			default :
				mMatchMenu.put( menu.getCode(), BigDataMenu.UNKNOW );
				break;
			}
		}
	}
	
	/**
	 * Creates the instance on the first call, which also builds the menu map.
	 */
	public static StatBigDataLog getInstance() {
		if (instance == null) {
			Log.d(TAG, "StatBigDataLog - new instance");
			instance = new StatBigDataLog();
		}
		return instance;
	}

    /**
     * Inserts one row with app_id and feature set to the menu's code; for example,
     * BigDataMenu.JOIN writes feature GP04. The provider version is looked up twice, once for the
     * debug line and once for the gate. A result of -1 (package absent), 0 or 1 returns before any
     * insert.
     */
    public void bigdataLog(BigDataMenu menu) {

		Logger.dx(getClass(), "insertLog :: insertLog " + menu.getCode() + "/" + getVersionOfContextProviders());

		if(getVersionOfContextProviders() < 2) {
			return;
		}

		Uri BaseUriArg = Uri.parse("content://com.samsung.android.providers.context.log.use_app_feature_survey");
        ContentResolver cr;
        // Any exception from getting the resolver or from insert is logged and swallowed, so
        // logging never throws to the caller.
        try {
            cr = App.getInstance().getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();

            values.put("app_id", "com.samsung.groupcast");
            values.put("feature", menu.getCode());
            cr.insert(BaseUriArg, values);
            Log.d(TAG, "ContextProvider insertion operation is performed.");
        } catch (Exception e) {
            Log.e(TAG, "Error while using the ContextProvider");
            Log.e(TAG, e.toString());
        }
    }

    /**
     * log 남기기 위해 ContextProvider  버전 확인. ContextProvider 2 버전 이후부터 동작. 그외 버전이면 아무것도
     * 동작 안함
     */
    int getVersionOfContextProviders () {
        // Stays -1 when the package is not installed, which the version gate in bigdataLog treats
        // as too old.
        int version = -1;
        PackageManager pkgManager = App.getInstance().getPackageManager();
        try {
            PackageInfo pInfo = pkgManager.getPackageInfo("com.samsung.android.providers.context", PackageManager.GET_META_DATA);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { //ContextProvider package가 없는 경우
            Log.d(TAG, "[SW] Could not find ContextProvider");
        }
        return version;
    }

    
	/**
	 * Feature codes written to the feature column. UNKNOW is the fallback for StatLog.Menu
	 * constants with no named counterpart.
	 */
	public enum BigDataMenu {

		UNKNOW("GP00"),
		START("GP01"),
		END("GP02"),
		CREATE("GP03"),
		JOIN("GP04"),
		HELP("GP05"),
        MUSIC("GP08"),
        IMAGE("GP09"),
	   	DOC("GP10"),
	   	GAME("GP11"),
	   	VIDEO("GP12"),
	   	
	   	DRAWING_MODE("GP20"),
	   	VIEW_MODE("GP21"),
	   	PEN_SETTING("GP22"),
	   	ERASER_SETTINGS("GP23"),
	   	ERASE_ALL("GP24"),
	   	ADD("GP25"),
	   	REMOVE("GP26"),
	   	
	   	PRIVATE_MODE("GP27"),
	   	COLLAGE("GP29");
	   	
	   	private final String code;
	     

	     /**
	      * Private, yet reachable from the enclosing class because the enum is nested in it.
	      */
	     private String getCode() {
				return code;
		 }
		 
	     BigDataMenu(String code) {
	         this.code = code;
	     }
		 
	}
	
    /**
     * Both overloads forward to the singleton, whichever instance they are called on.
     */
    public                void           pushLog( BigDataMenu  menu ){ getInstance().bigdataLog( menu ); }
    /**
     * Translates through mMatchMenu by the menu's code; for example, StatLog.Menu.COLLAGE becomes
     * BigDataMenu.COLLAGE and is logged as GP29.
     */
    public                void           pushLog( StatLog.Menu menu ){ getInstance().bigdataLog( mMatchMenu.get( menu.getCode() ) ); }


}
