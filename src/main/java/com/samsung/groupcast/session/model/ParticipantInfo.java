/*
 * Holds what is known about one participant: name, ping id, Wi-Fi IP, a contents reset flag and
 * the set of activity names they have joined. The constructor fills these once, and update
 * overwrites them from a newer report. update returns true only when the joined set itself
 * changed, which lets a caller tell whether membership moved.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;

import java.util.HashSet;
import java.util.Iterator;

public class ParticipantInfo
{
    private String mName;
    private Integer mPingId;
    private String mWifiIp;
    private boolean mContentsResetEnabled;
    private HashSet<String> mJoinedActivities;

    public ParticipantInfo(String name, Integer pingId, String wifiIp, String[] joinedGames, boolean contentsResetEnabled)
    {
        mJoinedActivities = new HashSet<String>();
        mName = name;
        mPingId = pingId;
        mWifiIp = wifiIp;
        // The net effect is that the set holds the distinct names from joinedGames. A null array
        // leaves it empty.
        if( joinedGames != null )
        {
            HashSet<String> findJoinedGames = new HashSet<String>();
            for( int i = 0; i < joinedGames.length; ++i )
            {
                findJoinedGames.add( joinedGames[i] );
            }
            Iterator<String> iterator = mJoinedActivities.iterator();
            while( iterator.hasNext() )
            {
                String gameName = (String)iterator.next();
                if( false == findJoinedGames.contains( gameName ) )
                {
                    iterator.remove();
                }
            }

            for( int i = 0; i < joinedGames.length; ++i )
            {
                if( false == mJoinedActivities.contains( joinedGames[i] ))
                {
                    mJoinedActivities.add( joinedGames[i] );
                }
            }
        }
        mContentsResetEnabled = contentsResetEnabled;
    }

    /**
     * Only changes to the joined set count toward the result. Name, ping id, IP and the reset flag
     * are overwritten silently. For example, with the set {a,b} and input ["b","c"], a is removed
     * and c is added, so the result is true. The same names in a different order return false.
     */
    public boolean update(String name, Integer pingId, String wifiIp, String[] joinedActivities, boolean contentsResetEnabled)
    {
        boolean update = false;

        mName = name;
        mPingId = pingId;
        mWifiIp = wifiIp;
        if( joinedActivities != null )
        {
            HashSet<String> findJoinedGames = new HashSet<String>();
            for( int i = 0; i < joinedActivities.length; ++i )
            {
                findJoinedGames.add( joinedActivities[i] );
            }

            // Removing through the iterator avoids a ConcurrentModificationException while the set
            // is being walked.
            Iterator<String> iterator = mJoinedActivities.iterator();
            while( iterator.hasNext() )
            {
                String gameName = (String)iterator.next();
                if( false == findJoinedGames.contains( gameName ) )
                {
                    iterator.remove();
                    update = true;
                }
            }

            for( int i = 0; i < joinedActivities.length; ++i )
            {
                if( false == mJoinedActivities.contains( joinedActivities[i] ))
                {
                    mJoinedActivities.add( joinedActivities[i] );
                    update = true;
                }
            }

        }
        else
        {
            // A null array is treated as an empty one: every joined activity is dropped, and the
            // result is true if there was at least one.
            Iterator<String> iterator = mJoinedActivities.iterator();
            while( iterator.hasNext() )
            {
                String joinedGameName = (String)iterator.next();
                iterator.remove();
                update = true;
            }
        }
        mContentsResetEnabled = contentsResetEnabled;
        
        return update;
    }
    
    public String getName()
    {
    	return mName;
    }
    
    public Integer getPingId()
    {
    	return mPingId;
    }
    
    public String getWifiIp()
    {
        return mWifiIp;
    }
    
    /**
     * This is the live set, so a caller's edits change this participant and the outcome of the
     * next update.
     */
    public HashSet<String> getJoinedActivities()
    {
        return mJoinedActivities;
    }

    public boolean getContentsResetEnabled()
    {
        return mContentsResetEnabled;
    }

    @Override
    public String toString()
    {
        // The name and the joined activities are left out of the debug string.
        return StringTools.getDebugString(getClass(), "pingId", mPingId, "wifiIp", mWifiIp, "contentsResetEnabled", mContentsResetEnabled);
    }
}
