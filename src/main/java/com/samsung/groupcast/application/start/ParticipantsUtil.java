/*
 * Maps the activity a participant has joined to an icon flag, and an icon flag to a drawable,
 * through the MappingTable enum. getIconFromJoinedActivity turns an activity ID string into one of
 * the ICON_ bytes. getIconResID turns that byte into a drawable resource ID, falling back to
 * Default's drawable.
 */
package com.samsung.groupcast.application.start;

import com.samsung.groupcast.R;

import java.util.HashMap;

public class ParticipantsUtil {
	
	public static final String MAIN_COLLECTION_NAME = "MyCollagePages";
	public static final String IMAGE_COLLECTION_NAME = "MyImages";
	public static final String DOCUMENTS_COLLECTION_NAME = "MyDocumentPages";
	public static final String GROUP_CAMCODER_PARTICIPANT_ID ="GroupCamcoder";
	public static final String SHARE_VIDEO_PARTICIPANT_ID = "ShareVideo";
	public static final String MUSIC_LIVE_SHARE_PARTICIPANT_ID = "MusicLiveShare";

	/**
	 * Each icon value after the default is a distinct single bit, from 0x01 up to 0x40.
	 */
	public static final Byte ICON_DEFAULT = (byte)0x00;
	public static final Byte ICON_MUSIC = (byte)0x01;
	public static final Byte ICON_IMAGE = (byte)0x02;
	public static final Byte ICON_VIDEO = (byte)0x04;
	public static final Byte ICON_DOCUMENT = (byte)0x08;
	public static final Byte ICON_GROUPCAMCORDER = (byte)0x10;
	public static final Byte ICON_GAME = (byte)0x20;
	public static final Byte ICON_APP = (byte)0x40;

	public static ParticipantsUtil instance = null;
	/**
	 * Builds the single instance on the first call; both lookup methods are static and do not need
	 * it.
	 */
	public static ParticipantsUtil getInstance()
	{
		if(instance == null)
			instance = new ParticipantsUtil();
		
		return instance;
	}

	private final HashMap<Byte, Integer> mHashmapMappingTable = new HashMap<Byte, Integer>()	;

	private ParticipantsUtil()
	{
	}
	
	public static Byte getIconFromJoinedActivity(String joinedActivity) {
		
		Byte icon = ICON_DEFAULT;
		MappingTable[] mappingTables = MappingTable.values();
		
		// A null activity gives ICON_DEFAULT, and any ID starting with "GAME_" gives ICON_GAME
		// without consulting the table.
		if(joinedActivity == null) {
			return icon;
		} else if(joinedActivity.startsWith("GAME_")) {
			icon = ICON_GAME;
			return icon;
		}
		
		// The first matching entry wins. Music, Game and App all carry
		// MUSIC_LIVE_SHARE_PARTICIPANT_ID, so "MusicLiveShare" maps to ICON_MUSIC because Music is
		// listed earlier. An unknown ID keeps ICON_DEFAULT.
		for(int i=0; i<mappingTables.length; i++) {
			if(mappingTables[i].mID.equals(joinedActivity)) {
				icon = mappingTables[i].mIcon;
				break;
			}
		}
		return icon;
	}
	
	public static int getIconResID(Byte icon) {
		int iconResID = MappingTable.Default.mResID;
		MappingTable[] mappingTables = MappingTable.values();
		// Every entry except App uses groupcast_main_group, so ICON_APP is the only input that
		// yields a different drawable; an unmatched icon keeps Default's resource.
		for(int i=0; i<mappingTables.length; i++){
			if(mappingTables[i].mIcon == icon){
				iconResID = mappingTables[i].mResID;
				break;
			}
		}
		
		return iconResID;
	}
	
	public enum MappingTable{
		Default(ICON_DEFAULT, R.drawable.groupcast_main_group, "Defualt"),
		Music(ICON_MUSIC, R.drawable.groupcast_main_group, MUSIC_LIVE_SHARE_PARTICIPANT_ID),
		Image(ICON_IMAGE, R.drawable.groupcast_main_group, IMAGE_COLLECTION_NAME),
		Video(ICON_VIDEO, R.drawable.groupcast_main_group, SHARE_VIDEO_PARTICIPANT_ID),
		Document(ICON_DOCUMENT, R.drawable.groupcast_main_group, DOCUMENTS_COLLECTION_NAME),
		GroupCamcorder(ICON_GROUPCAMCORDER, R.drawable.groupcast_main_group, GROUP_CAMCODER_PARTICIPANT_ID),
		Game(ICON_GAME, R.drawable.groupcast_main_group, MUSIC_LIVE_SHARE_PARTICIPANT_ID),
		App(ICON_APP, R.drawable.groupcast_main_apps, MUSIC_LIVE_SHARE_PARTICIPANT_ID)
		;
		
		private Byte mIcon;
		private int mResID;
		private String mID;
		/**
		 * The two-argument form leaves mID null, but every constant uses the three-argument form,
		 * so the equals call in getIconFromJoinedActivity always has a non-null target.
		 */
		MappingTable(Byte icon, int resID){
			this.mIcon = icon;
			this.mResID = resID;
		}
		MappingTable(Byte icon, int resID, String ID){
			this(icon, resID);
			this.mID = ID;
		}
	}

}
