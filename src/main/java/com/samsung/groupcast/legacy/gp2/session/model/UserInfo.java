/*
 * Describes the local user: name, email, Wi-Fi IP, the activities joined, the game entries joined,
 * a contents-reset flag, and a JSON object of string extras. A single shared instance is built
 * when the class loads, and setNewUserName renames that instance in place. joinActivity and
 * leaveActivity keep the game entries in step with activities whose names start with "GAME_".
 * writeToParcel and CREATOR serialize all of these fields in one fixed order.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.misc.utility.BooleanTool;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.net.wifi.WifiUtils;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable
{
   /**
    * Built during class initialization from the environment's user name, an empty email and the
    * current Wi-Fi IP, with contents reset enabled.
    */
   private static UserInfo sInstance = makeUserInfo();
   private static String sName;

   private static UserInfo makeUserInfo()
   {
      return new UserInfo(Environment.getUserName(), "", WifiUtils.getInstance().getWifiIP(), true);
   }

   public static UserInfo getInstance()
   {
      return sInstance;
   }

   public static UserInfo getNewInstance(String name, String email, String wifiIp, boolean enableContentsReset)
   {
      return new UserInfo(name, email, wifiIp, enableContentsReset);
   }

   /**
    * Changes the shared instance in place, so any code already holding getInstance sees the new
    * name.
    */
   public static void setNewUserName(String name)
   {
      sName = name;
      sInstance.mName = name;
   }

   private final static String TAG = "UserInfo";

   private UserInfo(String name, String email, String ip, boolean enableContentsReset)
   {
      mName = name;
      mEmail = email;
      mWifiIp = ip;
      mActivitiesJoined.clear();
      mContentsResetEnabled = enableContentsReset;
      mJoinedGame.clear();
   }

   private final HashSet<String> mActivitiesJoined = new HashSet<String>();
   /**
    * Each entry is "activityName:applicationLabel", as built by joinActivity.
    */
   private final HashSet<String> mJoinedGame = new HashSet<String>();
   private final String mEmail;
   private final String mWifiIp;
   private String mName;
   private boolean mContentsResetEnabled;

   /**
    * Starts empty. CREATOR replaces it with the JSON read from the parcel.
    */
   private JSONObject mExtraInfo = new JSONObject();

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // The order is name, email and IP; the activity count and names; the reset flag as an int;
      // the game count and entries; and finally the extra JSON as text. CREATOR reads the fields
      // back in this same order.
      dest.writeString(mName);
      dest.writeString(mEmail);
      dest.writeString(mWifiIp);
      dest.writeInt(mActivitiesJoined.size());
      for (String activityName : mActivitiesJoined) {
         dest.writeString(activityName);
      }
      dest.writeInt(BooleanTool.booleanToInt(mContentsResetEnabled));
      dest.writeInt(mJoinedGame.size());
      for (String activityName : mJoinedGame) {
         dest.writeString(activityName);
      }
      dest.writeString(mExtraInfo.toString());
   }

   public String getName()
   {
      return mName;
   }

   public String getEmail()
   {
      return mEmail;
   }

   public String getWifiIp()
   {
      return mWifiIp;
   }

   public String[] getJoinedActivities()
   {
      // The array follows HashSet iteration order, not the order in which activities were joined.
      String[] activitiesJoined = new String[mActivitiesJoined.size()];
      int i = 0;
      for (String activityName : mActivitiesJoined) {
         activitiesJoined[i] = activityName;
         i++;
      }
      return activitiesJoined;
   }

   public boolean getContentsResetEnabled()
   {
      return mContentsResetEnabled;
   }

   public void setContentsResetEnabled(boolean enabled)
   {
      mContentsResetEnabled = enabled;
   }

   public String[] getJoinedGames()
   {
      String[] mGameJoined = new String[mJoinedGame.size()];
      int i = 0;
      for (String activityName : mJoinedGame) {
         mGameJoined[i] = activityName;
         i++;
      }
      return mGameJoined;
   }

   public HashSet<String> getJoinedActivitiesHS()
   {
      // Returns the live set, so any change the caller makes alters this user's joined activities.
      return mActivitiesJoined;
   }

   private static final String GAME_ACTIVITY_PREFIX = "GAME_";

   public void joinActivity(String activityName)
   {
      mActivitiesJoined.add(activityName);
      // For a name like "GAME_com.example.chess", the package "com.example.chess" is looked up and
      // its label, say "Chess", is added as "GAME_com.example.chess:Chess". If the package is not
      // installed, the activity stays joined but no game entry is added.
      if (activityName.startsWith(GAME_ACTIVITY_PREFIX)) {
         try {
            ApplicationInfo gameApplicationInfo = null;
            gameApplicationInfo = App.getInstance().getPackageManager().getApplicationInfo(activityName.substring(GAME_ACTIVITY_PREFIX.length()), PackageManager.GET_META_DATA);
            String temp = App.getInstance().getPackageManager().getApplicationLabel(gameApplicationInfo).toString();
            mJoinedGame.add(activityName + ":" + temp);
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
         }
      }
   }

   public void leaveActivity(String activityName)
   {
      mActivitiesJoined.remove(activityName);
      // The game entry is found by rebuilding the same text, so it is removed only when the label
      // lookup returns the same label as at join time. A missing package leaves the entry in place
      // without any log.
      if (activityName.startsWith(GAME_ACTIVITY_PREFIX)) {
         try {
            ApplicationInfo gameApplicationInfo = App.getInstance().getPackageManager().getApplicationInfo(activityName.substring(GAME_ACTIVITY_PREFIX.length()), PackageManager.GET_META_DATA);
            String temp = App.getInstance().getPackageManager().getApplicationLabel(gameApplicationInfo).toString();
            mJoinedGame.remove(activityName + ":" + temp);
         } catch (PackageManager.NameNotFoundException e) {
         }
      }
   }

   @Override
   public String toString()
   {
      return StringTools.getDebugString(getClass(), "name", mName, "email", mEmail, "wifiIp", mWifiIp, "joinedActivities", getJoinedActivities());
   }

   public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>()
   {
      @Override
      public UserInfo createFromParcel(Parcel parcel)
      {
         String name = parcel.readString();
         String email = parcel.readString();
         String wifiIp = parcel.readString();
         String activityName;
         // The reset flag starts as false here and is then overwritten with the value read from
         // the parcel.
         UserInfo userInfo = new UserInfo(name, email, wifiIp, false);

         int activitiesJoinedCount = parcel.readInt();
         // Reads the stated number of names but stops early at a null string.
         while (activitiesJoinedCount > 0) {
            activityName = parcel.readString();
            if (activityName == null)
               break;
            userInfo.mActivitiesJoined.add(activityName);
            --activitiesJoinedCount;
         }

         int intContentsResetEnabled = parcel.readInt();
         userInfo.setContentsResetEnabled(BooleanTool.intToBoolean(intContentsResetEnabled));

         int joinedGameCount = parcel.readInt();
         while (joinedGameCount > 0) {
            activityName = parcel.readString();
            if (activityName == null)
               break;
            userInfo.mJoinedGame.add(activityName);
            --joinedGameCount;
         }

         // A null or malformed JSON string is logged, and the empty object from the field
         // initializer is kept.
         try {
            String extraInfoRawData = parcel.readString();
            userInfo.mExtraInfo = new JSONObject(extraInfoRawData);
         } catch (Exception e) {
            Logger.e(TAG, "no extra info!!!");
         }

         return userInfo;
      }

      @Override
      public UserInfo[] newArray(int size)
      {
         return new UserInfo[size];
      }
   };

   /**
    * In org.json, putting a null value removes the key, so storing a null value leaves the key
    * absent.
    */
   public void setExtraInfo(String key, String value)
   {
      try {
         if (mExtraInfo != null)
            mExtraInfo.put(key, value);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public String getExtraInfo(String key)
   {
      if (mExtraInfo != null) {
         try {
            // A missing key throws JSONException and a non-string value throws ClassCastException.
            // Both are caught, and null is returned.
            return (String) mExtraInfo.get(key);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return null;
   }

   public String getExtraInfoJsonString()
   {
      if (null != mExtraInfo) {
         return mExtraInfo.toString();
      }
      return null;
   }

   public void updatePhoneNumberAtExtra()
   {
      // The number is queried only while the key is absent. If getLine1Number returns null, the
      // key stays absent and the next call queries again.
      if (getExtraInfo("EKPN") == null) {
         TelephonyManager tMgr = (TelephonyManager) App.getInstance().getSystemService(App.TELEPHONY_SERVICE);
         String mPhoneNumber = tMgr.getLine1Number();
         setExtraInfo("EKPN", mPhoneNumber);
      }
   }

   public void updateVoipGroupHash(String _mCurrentVoIPGroupHash)
   {
      setExtraInfo("EKVG", _mCurrentVoIPGroupHash);
   }

   public void updateVoipGroupPeerId(String _mCurrentVoIPPeerId)
   {
      setExtraInfo("EKVP", _mCurrentVoIPPeerId);
   }
}
