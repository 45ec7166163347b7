package com.samsung.groupcast.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Environment;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.net.wifi.WifiUtils;
import com.samsung.groupcast.session.model.ParticipantInfo;
import com.samsung.groupcast.session.model.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * This fragment displays a user list drop down display
 *
 *
 * {@hide}
 *
 */
// drop down list
@SuppressLint("ValidFragment")
public class InfoDialogFragment extends PopupWindow implements View.OnTouchListener {
	/**
	 * Height cap in dp for a list longer than DISPLAY_MAX_JOINER rows; recalculateSize turns it
	 * into pixels before use.
	 */
	private static final int POPUP_MAX_H = 236;
	/**
	 * Row height in dp; at density 2.0 each row is (49 + 6) * 2 = 110 px tall.
	 */
	private static final int POPUP_DEFAULT_HEIGHT = 49 + 6;

	private ListView mParticipantsListView = null;

	private ParticipantArrayAdapter mParticipantsAdapter = null;
	private Channel mChannel = null;
	private Activity mActivity = null;
	/**
	 * Up to this many rows the popup wraps its content; with more it takes the fixed POPUP_MAX_H
	 * height and scrolls.
	 */
	private static final int DISPLAY_MAX_JOINER = 4;

    /*
     * Set when the list is dragged, so that lifting the finger after a move
     * does not dismiss the popup
     */
    private boolean mListMoved = false;
    
    /*
     * Popup background resource of the current theme, used in adapter class
     */
    private int mPopupBackground = 0;
    /**
     * Constructor to initialize fragment. The activity context is passed so
     * the popup can be initialized in this constructor
     * 
     * @param activity
     *            activity context within which this fragment is used
     * @param session
     */
    public InfoDialogFragment(Activity activity, Session session) {
        mActivity = activity;
        
		Resources res = activity.getResources();

        // Outside touches together with focus let a tap outside the popup close it.
        setOutsideTouchable(true);
        setFocusable(true);

		// without this the drop down will not have any background
		setBackgroundDrawable(res.getDrawable(android.R.color.transparent));
		
        // Every touch on the popup goes through onTouch first, which decides when to dismiss.
        this.setTouchInterceptor(this);
        // -2 is WRAP_CONTENT for both width and height, so the popup sizes to the list.
        this.setWindowLayoutMode(-2, -2);

        LinearLayout linear = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.tag_status_dialog, null,
                false);

        mParticipantsListView = (ListView) linear.findViewById(R.id.participants_list_view);
        mParticipantsListView.setFocusable(true);
        /*
         * Pick popup background from current applied theme.
         */
        TypedValue tPopupBg = new TypedValue();
        mActivity.getTheme().resolveAttribute(android.R.attr.popupBackground, 
        		tPopupBg, true);
        // Kept so getView can compare it with the dark dialog drawable and choose the host name
        // color; it stays 0 if the theme does not resolve the attribute.
        mPopupBackground = tPopupBg.resourceId;
        
        this.setContentView(linear);
    }

	/**
	 * Converts dp to pixels with the screen density; for example 236 dp at density 1.5 gives (int)
	 * 354.0 = 354 px. The cast truncates and does not round.
	 */
	public int recalculateSize(int expectedSize) {
		float scale = App.getInstance().getApplicationContext()
                .getResources().getDisplayMetrics().density;
		return (int) (expectedSize * scale);
	}

    /**
     * Setter to set session channel as the display of this fragment is
     * dependent on session
     * 
     * @param sessionChannel
     *            session channel, all information needed for display is present
     *            in channel
     */
    public void setSessionChannel(Channel sessionChannel) {
        // Must be set before the adapter is built, because getParticipants dereferences mChannel.
        mChannel = sessionChannel;

        // if list view is not initialized this is first time creation call
        // create new adapter to populate drop down
        if (mParticipantsAdapter == null) {
            // The adapter is created only once; later calls reuse it and refill it through
            // UpdateView.
            mParticipantsAdapter = new ParticipantArrayAdapter(mActivity, R.layout.participants_single_row,
                    getParticipants());
            mParticipantsListView.setAdapter(mParticipantsAdapter);
		}

		UpdateView();
    }

    /**
     * Wrapper function to call array adapter class method so that it can update
     * and display the information. Does nothing while the adapter or the channel
     * is not set.
     */
    public void UpdateView() {
        if (mParticipantsAdapter != null && mChannel != null) {
            // The list is rebuilt from scratch on each update, so participants who left drop out
            // and nobody is listed twice.
            mParticipantsAdapter.clear();
            ArrayList<InfoDialogFragment.ParticipantSingleRow> lstRows = getParticipants();
            mParticipantsAdapter.addAll(lstRows);
            mParticipantsAdapter.notifyDataSetChanged();
            // beyond the maximum number of rows the popup gets a fixed height and scrolls
            if (mParticipantsAdapter.getCount() <= DISPLAY_MAX_JOINER) {
            	// Only the layout mode is reset here, so a fixed height set earlier by setHeight
            	// stays on the window.
            	setWindowLayoutMode(-2, -2);
                mParticipantsListView.setScrollContainer(false);
		} else {
			// Both the height and the layout mode are set, so the window keeps the capped height
			// when it is shown or updated.
			setHeight(recalculateSize(POPUP_MAX_H));
			setWindowLayoutMode(-2, recalculateSize(POPUP_MAX_H));
                mParticipantsListView.setScrollContainer(true);
            }
		}
    }

    /**
     * Updates the displayed list
     * 
     * @param mSession
     *            same as above
     */
    public void Refresh(Session mSession) {
        // The session argument is not used; the data always comes from mChannel.
        UpdateView();
    }

    /**
     * Data for one row of the participant list
     * 
     */
    class ParticipantSingleRow {
        // name of the participant
        String name;
        // name of the activity participant joined
        String joinedActivity;
        // if the participant is host
        boolean isHost;
    };

    /**
     * Array adapter class to manipulate the UI row items used to display
     * participants information
     * 
     */
    class ParticipantArrayAdapter extends ArrayAdapter<ParticipantSingleRow> {

        // reference to list of items to display
        ArrayList<ParticipantSingleRow> mParticipants;

        public ParticipantArrayAdapter(Context context, int textViewResourceId, ArrayList<ParticipantSingleRow> objects) {
            super(context, textViewResourceId, objects);
            mParticipants = objects;
        }

        public ParticipantArrayAdapter(Context context, int resource, int textViewResourceId,
                ArrayList<ParticipantSingleRow> objects) {
            super(context, resource, textViewResourceId, objects);
            mParticipants = objects;
        }

        /**
         * Returning false for every row means a tap on a row never selects it.
         */
        @Override
        public boolean isEnabled(int position) {
            // rows are not clickable
            return false;
        }

        @Override
        public int getCount() {
            // Only delegates, so the count follows the backing list passed to the constructor.
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflator.inflate(R.layout.participants_single_row, null, false);

                // Every new row gets the fixed POPUP_DEFAULT_HEIGHT, and the popup height for the
                // scrolling case is based on that.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                		recalculateSize(POPUP_DEFAULT_HEIGHT));
                view.setLayoutParams(lp);
            }
            
            // The row is read from the list the adapter was built with; clear and addAll work on
            // that same list, so indexes match getCount.
            ParticipantSingleRow pInformation = mParticipants.get(position);
            if (pInformation != null) {
                String contDesc = "";
                TextView tvName = (TextView) view.findViewById(R.id.participants_name);
                if (tvName != null) {
                	// if this item is host make title colored text
                	if (pInformation.isHost) {
                		// The host name takes a lighter blue on the dark dialog background and a
                		// darker blue on any other.
                		if (mPopupBackground == R.drawable.tw_dialog_full_holo_dark) {
                			tvName.setTextColor(0xff40AFFF);
                		} else {
                			tvName.setTextColor(0xff007AD2);
                		}
                	} else {
                		// Non-host rows are set back to the theme's primary text color, since a
                		// recycled view may still carry the host color.
                		TypedValue typedValue = new TypedValue();
                        // Retrieve textColorPrimary from the current theme.
                        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                        final int[] attribute = new int[] { 
                                        			android.R.attr.textColorPrimary
                        					 	  };
                        // Obtain the typed array of the given attributes
                        TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.resourceId, attribute);
                        // Falls back to -1, which is opaque white, when the theme gives no color.
                        final int  attributeResourceId = typedArray.getColor(0, -1);
                        typedArray.recycle();
                        tvName.setTextColor(attributeResourceId);
                	}
                }
                // This runs even when tvName is null, so the layout has to contain
                // participants_name.
                tvName.setText(pInformation.name);

                TextView tvActivity = (TextView) view.findViewById(R.id.participants_activity);
                if (tvActivity != null) {
                    tvActivity.setText(pInformation.joinedActivity);

                    // The activity line is hidden when it is null or empty, and only a non-empty
                    // activity is added to the content description.
                    if (pInformation.joinedActivity != null && !pInformation.joinedActivity.equals("")) {
                        tvActivity.setVisibility(View.VISIBLE);
                        contDesc = "@" + pInformation.joinedActivity;
                    } else {
                        tvActivity.setVisibility(View.GONE);
                    }
                }

                // Gives the row a spoken description of the form name@activity, or just the name
                // when there is no activity.
                view.setContentDescription(pInformation.name + contDesc);
            }
            
            return view;
        }

    }

    /**
     * Returns the text describing the joined activities to be shown in the row
     * 
     * @param joinedActivities
     *            List of joined activity class names
     * @return activity text, empty if there is none
     */
    private String getActivityIcon(HashSet<String> joinedActivities) {
        // Labels for all joined activities are joined together with no separator; the result is
        // empty for a null or empty set.
        String activityIcon = "";

        if (joinedActivities == null) {
        	Logger.logCallerInfo("joinedActivities is null");
        } else {
            try {
                for (String str : joinedActivities) {
                    if ("MyCollagePages".equals(str)) {
                        activityIcon += App.getSanitizedString(R.string.start_make_collage);
                    } else if ("MyDocumentPages".equals(str)) {
                        activityIcon += App.getSanitizedString(R.string.tag_starting_share_doc);
                    } else if ("MyImages".equals(str)) {
                        activityIcon += App.getSanitizedString(R.string.tag_starting_share_image);
                    } else if ("MusicLiveShare".equals(str)) {
                        activityIcon += App.getSanitizedString(R.string.tag_starting_share_music);
                    } else if (str.matches(".*GAME_.*")) {
                        activityIcon += App.getSanitizedString(R.string.start_play_games_and_more);
                    } else {
                    	activityIcon += App.getSanitizedString(R.string.paricipants_info_unknown);
                    }
                }
                
                // Collage wins: if it is in the set, the joined labels are replaced by the collage
                // label alone.
                if (joinedActivities.contains("MyCollagePages")) {
                    activityIcon = App.getSanitizedString(R.string.start_make_collage);
                }
            } catch (Exception e) {
                Logger.logCallerInfo(e.toString());
            }
        }

        return activityIcon;
    }

    /**
     * Returns the list of ParticipantSingleRow. This is the source data
     * displayed by the adapter
     * 
     * @return arraylist of ParticipantSingleRow
     */
    private ArrayList<ParticipantSingleRow> getParticipants() {
    	Logger.d("[InfoDialogFragment] ", "getParticipants()");
        ArrayList<ParticipantSingleRow> list = new ArrayList<ParticipantSingleRow>();

        // add an entry for ourself
        ParticipantSingleRow participantSingleRow = new ParticipantSingleRow();
        // The local user always comes first in the list, ahead of the remote participants.
        participantSingleRow.name = Environment.getUserName();
        participantSingleRow.joinedActivity = getActivityIcon(mChannel.getUserInfo().getJoinedActivitiesHS());

        // this user is the host when the device runs as access point
        if (WifiUtils.getInstance().getWifiStatus().equals("AP_MODE")) {
        	participantSingleRow.isHost = true;
        }

        list.add(participantSingleRow);
        Logger.d("[InfoDialogFragment] ", "Host : " + participantSingleRow.name);

        // now add the remote participants and any necessary information
        Collection<String> usersName = mChannel.getUsersName();
        for (String remoteUserName : usersName) {
            String joinedActivity = "";

            ParticipantInfo participant = mChannel.getParticipantInfo(remoteUserName);

            if (participant != null) {
            	joinedActivity = getActivityIcon(participant.getJoinedActivities());
            }

            ParticipantSingleRow PeerDetails = new ParticipantSingleRow();
            // A user with no participant info still gets a row, with an empty name and no
            // activity.
            PeerDetails.name = participant != null ? participant.getName() : "";
            PeerDetails.joinedActivity = joinedActivity;

            PeerDetails.isHost = false; // default is false
            if (participant != null && WifiUtils.IsHostOrAP(participant.getWifiIp())) {
            	PeerDetails.isHost = true;
            }
            list.add(PeerDetails);
            Logger.d("[InfoDialogFragment] ", "Paticipant : " + PeerDetails.name);
        }

        return list;
    }

    /**
     * This function is a implementation of interface method used to callback
     * once existing participant joins the group
     */
    public void onUserJoined(Session session) {
    	UpdateView();
    }
    
	/**
	 * Detects touch events in the popup window; a tap without moving the
	 * list dismisses the popup
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A tap closes the popup only if no MOVE happened between DOWN and UP, so scrolling the
		// list leaves it open.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mListMoved = true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mListMoved = false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!mListMoved) {
				dismiss();
				// Consuming the UP stops the list from handling a touch that belongs to a popup
				// that is already dismissed.
				return true;
			}
			mListMoved = false;
		}
		return false;
	}
}
