/*
 * Tracks one session participant: name, ping id, Wi-Fi address, a reset flag, and the sets of
 * activity and game names the participant has joined. The constructor fills the sets from the
 * given arrays, and update overwrites every field and reconciles each set with its array,
 * reporting whether either set changed. The getters hand out the live sets, so changes made
 * through them affect what later update calls compare against.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import com.samsung.groupcast.misc.utility.StringTools;

import java.util.HashSet;
import java.util.Iterator;

public class ParticipantInfo {
    /**
     * Field initializers run before this body, so both sets start empty here and the reconcile
     * steps amount to copying each array's distinct names; a null array leaves its set empty.
     */
    public ParticipantInfo(String name, Integer pingId, String wifiIp, String[] joinedActivities, boolean contentsResetEnabled, String[] joinedGames) {
        mName = name;
        mPingId = pingId;
        mWifiIp = wifiIp;
        if(joinedActivities != null) {
            HashSet<String> oldJoinedActivities = new HashSet<>();

            for(int i = 0; i < joinedActivities.length; ++i) {
                oldJoinedActivities.add(joinedActivities[i]);
            }

            Iterator<String> mIter = mJoinedActivities.iterator();
            String activityName;
            while(mIter.hasNext()) {
                activityName = mIter.next();
                if(!oldJoinedActivities.contains(activityName)) {
                    mIter.remove();
                }
            }

            for(int i = 0; i < joinedActivities.length; ++i) {
                if(!mJoinedActivities.contains(joinedActivities[i])) {
                    mJoinedActivities.add(joinedActivities[i]);
                }
            }
        }

        mContentsResetEnabled = contentsResetEnabled;
        if(joinedGames != null) {
            HashSet<String> oldJoinedGames = new HashSet<>();

            for (int i = 0; i < joinedGames.length; ++i) {
                oldJoinedGames.add(joinedGames[i]);
            }

            Iterator<String> mIter = mJoinedGame.iterator();
            String gamesName;
            while (mIter.hasNext()) {
                gamesName = mIter.next();
                if (!oldJoinedGames.contains(gamesName)) {
                    mIter.remove();
                }
            }

            for (int i = 0; i < joinedGames.length; ++i) {
                if (!mJoinedGame.contains(joinedGames[i])) {
                    mJoinedGame.add(joinedGames[i]);
                }
            }
        }
    }

    /**
     * Returns true only when a name was added to or removed from either set; changing the name,
     * ping id, address or reset flag alone returns false. Example: activities {a,b} with input
     * [b,c] removes a and adds c, giving {b,c} and true, while input [b,a] with games unchanged
     * returns false.
     */
    public boolean update(String name, Integer pingId, String wifiIp, String[] joinedActivities, boolean contentsResetEnabled, String[] joinedGames) {
        boolean result = false;

        mName = name;
        mPingId = pingId;
        mWifiIp = wifiIp;

        // Two passes: first drop names missing from the input, looking them up in a set built from
        // the array, then add names not yet present; a name repeated in the array is added once.
        if(joinedActivities != null) {
            HashSet<String> oldJoinedActivities = new HashSet<>();

            for(int i = 0; i < joinedActivities.length; ++i) {
                oldJoinedActivities.add(joinedActivities[i]);
            }

            Iterator<String> mIter = mJoinedActivities.iterator();
            String activityName;
            while(mIter.hasNext()) {
                activityName = mIter.next();
                if(!oldJoinedActivities.contains(activityName)) {
                    mIter.remove();
                    result = true;
                }
            }

            for(int i = 0; i < joinedActivities.length; ++i) {
                if(!mJoinedActivities.contains(joinedActivities[i])) {
                    mJoinedActivities.add(joinedActivities[i]);
                    result = true;
                }
            }
        } else {
            // With no array, every joined activity is removed, and result becomes true only if the
            // set held at least one name.
            Iterator<String> mIter = mJoinedActivities.iterator();
            String activityName;
            while(mIter.hasNext()) {
                activityName = mIter.next();
                mIter.remove();
                result = true;
            }
        }

        mContentsResetEnabled = contentsResetEnabled;
        if(joinedGames != null) {
            HashSet<String> oldJoinedGames = new HashSet<>();

            for (int i = 0; i < joinedGames.length; ++i) {
                oldJoinedGames.add(joinedGames[i]);
            }

            Iterator<String> mIter = mJoinedGame.iterator();
            String gameName;
            while (mIter.hasNext()) {
                gameName = mIter.next();
                if (!oldJoinedGames.contains(gameName)) {
                    mIter.remove();
                    result = true;
                }
            }

            for (int i = 0; i < joinedGames.length; ++i) {
                if (!mJoinedGame.contains(joinedGames[i])) {
                    mJoinedGame.add(joinedGames[i]);
                    result = true;
                }
            }
        } else {
            // A null games array empties the game set in the same way, again setting result only
            // if something was removed.
            Iterator<String> mIter = mJoinedGame.iterator();
            String gameName;
            while(mIter.hasNext()) {
                gameName = mIter.next();
                mIter.remove();
                result = true;
            }
        }

        return result;
    }

    public String getName() {
        return mName;
    }

    public Integer getPingId() {
        return mPingId;
    }

    public String getWifiIp() {
        return mWifiIp;
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public HashSet<String> getJoinedActivities() {
        return mJoinedActivities;
    }

    public HashSet<String> getJoinedGames() {
        return mJoinedGame;
    }

    public boolean getContentsResetEnabled() { return mContentsResetEnabled; }

    /**
     * Only the ping id and address appear in the debug text.
     */
    public String toString() {
        return StringTools.getDebugString(getClass(),
                "pingId", mPingId,
                "wifiIp", mWifiIp);
    }

    private String mName;
    private Integer mPingId;
    private String mWifiIp;
    private HashSet<String> mJoinedActivities = new HashSet<String>();
    private HashSet<String> mJoinedGame = new HashSet<String>();
    private boolean mContentsResetEnabled;
}
