/*
 * Shows the settings screen as a portrait-only list whose rows come from
 * SettingActivityListAdapter, and acts as that adapter's delegate for row taps. onCreate fills the
 * three sections from Preferences and from the installed package's version name. Tapping the
 * nickname button opens a NicknameInputDialogFragment, and a submitted name is saved and pushed
 * back into the adapter. Tapping the password row flips the stored preference and rebuilds the
 * invitation section from Preferences, so the checkbox always mirrors the stored state. The FAQ
 * row opens a help page through HelpConnectionUtil.
 */
package com.samsung.groupcast.application.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.application.Preferences;
import com.samsung.groupcast.application.StatLog;
import com.samsung.groupcast.application.fragment.NicknameInputDialogFragment;
import com.samsung.groupcast.application.setting.SettingActivityListAdapter.AboutEnum;
import com.samsung.groupcast.application.setting.SettingActivityListAdapter.AboutItem;
import com.samsung.groupcast.application.setting.SettingActivityListAdapter.InvitationEnum;
import com.samsung.groupcast.application.setting.SettingActivityListAdapter.InvitationItem;
import com.samsung.groupcast.application.setting.SettingActivityListAdapter.NicknameItem;
import com.samsung.groupcast.application.start.StartFragment;
import com.samsung.groupcast.misc.utility.HelpConnectionUtil;

import java.util.ArrayList;

public class SettingActivity extends Activity implements SettingActivityListAdapter.Delegate, 
NicknameInputDialogFragment.NicknameInputDialogFragmentDelegate, StartFragment.DisclaimerFragmentCheckedListener {

    /**
     * Holds the list contents; each update replaces one whole section, because the item classes
     * are immutable.
     */
    private SettingActivityListAdapter mListAdapter; 
    /**
     * Tag under which the nickname dialog is added, so it can be found again both to avoid showing
     * a second copy and to remove it.
     */
    private static final String NICKNAME_INPUT_DIALOG_FRAGMENT = "TAG_NICKNAME_DIALOG";
    /**
     * Nickname last loaded, tapped or submitted; handed to the dialog as its starting text under
     * the "Nickname" key.
     */
    private String mNickName;
    private ListView mListView;
    private String TAG = getClass().getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is only requested when the current request differs, which avoids a redundant
        // call.
        if (Configuration.ORIENTATION_PORTRAIT != getRequestedOrientation()) {
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.setting_main);
        mListView = (ListView) findViewById(R.id.setting_listView);
        mListAdapter = new SettingActivityListAdapter(getApplicationContext());
        // The delegate must be set before taps can reach this activity; attachListView then
        // installs the adapter and its click listener on the list.
        mListAdapter.setDelegate(this);
        mListAdapter.attachListView(mListView);
        // The nickname section always holds exactly one row, built from the stored preference.
        mNickName = Preferences.getNicknamePreference();
        ArrayList<NicknameItem> nicknameItems = new ArrayList<NicknameItem>();
        nicknameItems.add(new NicknameItem(Preferences.getNicknamePreference()));
        mListAdapter.setNickNameItems(nicknameItems);
        
        // Until these run, the invitation and about sections are empty and only their headers
        // show.
        updateInvitationAdapter();
        updateAboutAdapter();
    }
    
    @Override
    protected void onStart() {
        // The lifecycle overrides only log and then defer to the framework.
        Logger.d(TAG, "setting > onStart()");
        super.onStart();
    }
    @Override
    protected void onResume() {
        Logger.d(TAG, "setting > onResume()");
        super.onResume();
    }
    @Override
    protected void onPause() {
        Logger.d(TAG, "setting > onPause()");
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        Logger.d(TAG, "setting > onDestroy()");
        super.onDestroy();
    }

    /**
     * Called back by the dialog fragment. A cancelled dialog leaves the name, the preference and
     * the list untouched. On submit, the dialog is removed before the value is saved, and then the
     * nickname section is replaced with a single row for the new name so that the list redraws it.
     */
    @Override
    public void onNicknameSubmitted(NicknameInputDialogFragment dialogFragment, String nickName, boolean dialogCancelled) {
        if (!dialogCancelled) {
            mNickName = nickName;
            hideNicknameInputDialog();
            Preferences.setNicknamePreference(mNickName);
            ArrayList<NicknameItem> nicknameItems = new ArrayList<NicknameItem>();
            nicknameItems.add(new NicknameItem(nickName));
            mListAdapter.setNickNameItems(nicknameItems);
        }
    }

    private void showNicknameInputDialog() {
        // Does nothing while the activity is finishing. The tag lookup stops a second tap from
        // stacking a second dialog on top of one already shown. Any exception thrown while
        // showing, such as the fragment manager refusing a transaction after state was saved, is
        // printed, and the dialog is then not shown.
        if (!isFinishing()) {
            Bundle args = new Bundle();
            args.putString("Nickname", mNickName);

            if (getFragmentManager() == null || getFragmentManager().findFragmentByTag(NICKNAME_INPUT_DIALOG_FRAGMENT) == null) {
                try {
                    NicknameInputDialogFragment fragment = new NicknameInputDialogFragment();
                    fragment.setArguments(args);
                    fragment.show(getFragmentManager(), NICKNAME_INPUT_DIALOG_FRAGMENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void hideNicknameInputDialog() {
        if (!isFinishing() && getFragmentManager() != null && 
                getFragmentManager().findFragmentByTag(NICKNAME_INPUT_DIALOG_FRAGMENT) != null) {
            try {
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved, at the cost of that removal not being part of the saved
                // state.
                getFragmentManager().beginTransaction().remove(getFragmentManager()
                        .findFragmentByTag(NICKNAME_INPUT_DIALOG_FRAGMENT)).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNicknameItemSelected(String nickName) {
        mNickName = nickName;
        // Records a nickname-setting menu use in StatLog before opening the dialog with the tapped
        // row's name.
        StatLog.getInstance().countMenu(StatLog.Menu.NICK_NAME_SETTING);
        showNicknameInputDialog();
    }

    @Override
    public void onInvotationItemSelected(InvitationItem item) {
        switch (item.getItemId()) {
        case CHECK_PASSWORD:
            // The tapped item still holds the value it had when the list was built, so the new
            // setting is its negation. A row shown checked therefore turns the password check off
            // and shows the not-set toast.
            boolean change = !(item.getChecked());
            Preferences.setCheckPasswordPreference(change);
            if (change) {
                Toast.makeText(SettingActivity.this, R.string.password_input_description, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingActivity.this, R.string.group_password_not_set, Toast.LENGTH_SHORT).show();
            }
            break;
        default :
            break;
        }
        // Rebuilt for every item id, so that the checkbox reads the preference just saved.
        updateInvitationAdapter();
    }

    @Override
    public void onAboutItemSelected(AboutItem item) {
        AboutEnum index = item.getItemId();
        // ABOUT_NOTICE only shows a toast, and a tap on ABOUT_VERSION falls to default and does
        // nothing.
        switch (index) {
        case ABOUT_NOTICE:
            Toast.makeText(this, "ABOUT_NOTICE FOR WEB", Toast.LENGTH_SHORT).show();
            break;

        case ABOUT_FAQ:
            StatLog.getInstance().countMenu(StatLog.Menu.HELP);
            
            // Counted as a help-menu use first; the FAQ page is then opened as a view intent on
            // the URL that HelpConnectionUtil builds.
            Intent intent =  new Intent(Intent.ACTION_VIEW, 
                    Uri.parse(HelpConnectionUtil.createFaqUrl(1)));
            HelpConnectionUtil.startInSBrowser(SettingActivity.this, intent);
            break;
        default:
            break;
        }
    }

    private void updateInvitationAdapter() {
        ArrayList<InvitationItem> invitationItems = new ArrayList<InvitationItem>();
        // The section has a single CHECK_PASSWORD row, whose checked state is read fresh from
        // Preferences on every call.
        invitationItems.add(new InvitationItem(InvitationEnum.CHECK_PASSWORD, App.getSanitizedString(R.string.password_input_title), null, Preferences.getCheckPasswordPreference()));
        mListAdapter.setInvotationItems(invitationItems);
        if (mListAdapter != null) {
            mListAdapter.setInvotationItems(invitationItems);
        }
    }

    private void updateAboutAdapter() {
        PackageManager packageManager = getPackageManager();
        // If the package lookup fails, version stays empty and the row reads the label followed by
        // a lone space. With a versionName of 3.0, the row reads the version label, a space, and
        // then 3.0.
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.samsung.groupcast", 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuffer sbVersion = new StringBuffer();
        sbVersion.append(App.getSanitizedString(R.string.settings_about_groupplay_version));
        sbVersion.append(" ").append(version);
        ArrayList<AboutItem> aboutList = new ArrayList<AboutItem>();
        // List order is display order: FAQ first, version second.
        aboutList.add(new AboutItem(AboutEnum.ABOUT_FAQ, App.getSanitizedString(R.string.settings_about_groupplay_faq)));
        aboutList.add(new AboutItem(AboutEnum.ABOUT_VERSION, sbVersion.toString()));
        
        mListAdapter.setAboutItems(aboutList);
        if (mListAdapter != null) {
            mListAdapter.setAboutItems(aboutList);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button behaves like Back; the superclass result is still returned
        // for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default :
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public static void startActivity(Activity caller) {
        // Starts the screen for a result with a fixed request code, so the caller's
        // onActivityResult receives the result under that code. FLAG_ACTIVITY_CLEAR_TOP closes any
        // activities above an existing instance of this screen in the task instead of stacking a
        // new one on top.
        Intent intent = new Intent(caller, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        caller.startActivityForResult(intent, 65548);
    }

    @Override
    public void isDisclaimerFragmentChecked(boolean mChecked) {
        
    }
}
