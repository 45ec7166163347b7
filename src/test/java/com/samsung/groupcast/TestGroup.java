package com.samsung.groupcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.main.MainActivityStartShareListAdapter;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupcast.session.model.Session;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The hub opened with the intent a start screen hands over (see main.Group for the plain create),
 * its notices agreed to until it holds the group.
 */
public final class TestGroup {

    private TestGroup() {
    }

    /**
     * The device of TestDevice on which GroupPlay ran before: permissions granted, its service
     * bindable, the radio free for a hotspot (as main.Group has it), the device named Alice.
     */
    public static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent own = new Intent(app, GroupPlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(own, own.getComponent(),
                Robolectric.buildService(GroupPlayService.class).create().get().onBind(own));
        Session.ClearLastSession();
        App.requestPermissionDialogShowed = false;
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
    }

    /** Opens the hub and agrees to its notices until it holds the group and shares in it. */
    public static ActivityController<MainActivity> hub(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> hub = TestDevice.launch(MainActivity.class, intent);
        for (int i = 0; i < 200 && hub.get().getSharedExperienceManager() == null; i++) {
            agree();
            Thread.sleep(50);
            idle();
        }
        return hub;
    }

    /** Taps the hub's entry shown with the image given (music, pictures, documents, games). */
    public static void tap(MainActivity hub, int imageId) {
        ListView items = (ListView) hub.findViewById(R.id.listView);
        shadowOf(items).populateItems();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItemAtPosition(i);
            if (item instanceof MainActivityStartShareListAdapter.StartShareItem
                    && ((MainActivityStartShareListAdapter.StartShareItem) item).getImageId() == imageId) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no such entry");
    }

    /** Agrees to the dialogs on screen. */
    public static void agree() {
        for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (button == null || button.getVisibility() != View.VISIBLE) {
                    button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                }
                button.performClick();
                idle();
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
