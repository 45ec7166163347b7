package com.samsung.groupcast.session.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.groupcast.utility.BooleanTool;
import com.samsung.groupcast.utility.StringTools;

import java.util.HashSet;

/**
 * Class that encapsulates the information associated with end users in the Groupcast system, attached to both end user sessions and manager sessions
 * to allow for easy display and management.
 */
public class UserInfo implements Parcelable {

    private final String mName;
    private final String mEmail;
    private final String mWifiIp;
    /** Set of names of activities which this user is currently in session for */
    private final HashSet<String> mActivitiesJoined = new HashSet<String>();
    /** Raw enablement state of this user - if contents reset commands are enabled for their global state */
    private boolean mContentsResetEnabled;

    /** Constructs a UserInfo representing the passed values. Sets the set of activities joined to empty and the enablement state. */
    public UserInfo(String name, String email, String wifiIp, boolean contentsReset) {
        mName = name;
        mEmail = email;
        mWifiIp = wifiIp;
        // The set is already empty here, so a new user never starts with memberships.
        mActivitiesJoined.clear();
        mContentsResetEnabled = contentsReset;
    }

    /**
     * Writes all properties of this object to the passed destination.
     * Read back by the CREATOR static member.
     * @param dest the destination to which this set of members are to be written.
     * @param flags unused, should be 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mWifiIp);
        // The count goes first so CREATOR knows how many names to read. HashSet order is
        // unspecified, so the names may arrive in a different order.
        dest.writeInt(mActivitiesJoined.size());
        for (String activity: mActivitiesJoined) {
            dest.writeString(activity);
        }
        // Stored as an int through BooleanTool and read back with intToBoolean.
        dest.writeInt(BooleanTool.booleanToInt(mContentsResetEnabled));
    }

    /** Returns the user's name */
    public String getName() { return mName; }

    /** Returns the user's email */
    public String getEmail() {
        return mEmail;
    }

    /** Returns the user's wifi IP*/
    public String getWifiIp() {
        return mWifiIp;
    }

    /** Returns the array of names of the activities this user is in session for*/
    public String[] getJoinedActivities() {
        // Returns a fresh array, so changes to it leave memberships untouched. Element order
        // follows HashSet iteration and is not stable.
        String[] activitiesArr = new String[mActivitiesJoined.size()];
        int i = 0;
        for (String activity: mActivitiesJoined) {
            activitiesArr[i++] = activity;
        }
        return activitiesArr;
    }

    /**
     * @return boolean indicating if this Object's ContentsResetEnabled is true
     * */
    public boolean getContentsResetEnabled() {
        return mContentsResetEnabled;
    }

    /**
     * @param reset sets this Object's ContentsResetEnabled field
     * */
    public void setContentsResetEnabled(boolean reset) {
        mContentsResetEnabled = reset;
    }

    /**
     * Returns the HashSet of joined activities that this User is in session for
     * */
    public HashSet<String> getJoinedActivitiesHS() {
        // Returns the live set. Adding or removing through it changes this user's memberships
        // directly.
        return mActivitiesJoined;
    }

    /** Adds this user to an activity with the passed name */
    public void joinActivity(String activityName) {
        // Duplicates are ignored, so joining twice and leaving once removes the membership.
        mActivitiesJoined.add(activityName);
    }

    /** Removes this user from an activity with the passed name */
    public void leaveActivity(String activityName) {
        mActivitiesJoined.remove(activityName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Returns a human-readable string representation of this object useful for debugging */
    @Override
    public String toString() {

        return StringTools.getDebugString(getClass(),
                "name", mName,
                "email", mEmail,
                "wifiIp", mWifiIp,
                "joinedActivities", getJoinedActivities(),
                "contentsResetEnabled", mContentsResetEnabled);

    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            String name = source.readString();
            String email = source.readString();
            String wifiIp = source.readString();
            // Built with reset disabled; the real flag is applied after the activity names,
            // following the write order.
            UserInfo user = new UserInfo(name, email, wifiIp, false);
            int numActivities = source.readInt();
            // A zero or negative count reads no names. A null name ends the loop without being
            // added, so the set never holds null.
            while (numActivities > 0) {
                String activity = source.readString();
                if (activity == null) {
                    break;
                }
                user.mActivitiesJoined.add(activity);
                numActivities--;
            }
            int intContentsResetEnabled = source.readInt();
            user.setContentsResetEnabled(BooleanTool.intToBoolean(intContentsResetEnabled));
            return user;
        }

        @Override
        public UserInfo[] newArray(int size)
        {
            return new UserInfo[size];
        }
    };

}
