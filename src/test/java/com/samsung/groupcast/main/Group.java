package com.samsung.groupcast.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.service.GroupPlayService;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.start.StartActivity;
import com.samsung.groupcast.viewer.SharedExperienceActivity;
import com.samsung.magnet.service.MagnetService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** A group created the way the user creates one: the start screen's create action, then the hotspot coming up. */
public final class Group<H extends SharedExperienceActivity> {

    public final ServiceController<MagnetService> mesh;
    public final StartActivity start;
    public final ServiceController<GroupPlayService> service;
    public ActivityController<H> hub;

    private Group(ServiceController<MagnetService> mesh, StartActivity start, ServiceController<GroupPlayService> service) {
        this.mesh = mesh;
        this.start = start;
        this.service = service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start screen with create pressed; with a PIN the password box is ticked and the PIN dialog is left open. */
    public static StartActivity pressCreate(boolean withPin) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), "device_name", "Alice");
        StartActivity start = TestDevice.launch(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        ((CheckBox) start.findViewById(R.id.start_screen_password_checkbox)).setChecked(withPin);
        start.findViewById(R.id.start_screen_button_create_group).performClick();
        idle();
        return start;
    }

    /** Lets 20 ms pass, on this machine's clock for the app's worker threads and on the device's clock. */
    public static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits for the activity to start one of the class given (work on worker threads included). */
    public static Intent started(Activity activity, Class<?> type) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            step();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    public static AlertDialog pinDialog(StartActivity start) {
        return (AlertDialog) ((DialogFragment) start.getFragmentManager().findFragmentByTag("TAG_PIN_DIALOG")).getDialog();
    }

    public static Group<MainActivity> create(String pin) {
        return create(pin, MainActivity.class);
    }

    /** Creates a group, with the PIN given or none (null), and opens the hub the start screen hands over to. */
    public static <H extends SharedExperienceActivity> Group<H> create(String pin, Class<H> hubType) {
        Session.ClearLastSession(); // process-wide state of an earlier test
        ReflectionHelpers.setStaticField(MainActivity.class, "mIsShowDisconnetAlert", false);
        ServiceController<MagnetService> mesh = TestDevice.prepare();
        StartActivity start = pressCreate(pin != null);
        if (pin != null) {
            AlertDialog dialog = pinDialog(start);
            ((EditText) dialog.findViewById(R.id.pinInput)).setText(pin);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The hotspot comes up on the app's worker thread; its broadcasts reach the main looper.
        Intent next = started(start, hubType);
        // The platform's side of the hub's start-and-bind of its own service.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, GroupPlayService.class);
        ServiceController<GroupPlayService> service = Robolectric.buildService(GroupPlayService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, GroupPlayService.class),
                service.get().onBind(bind));
        Group<H> group = new Group<>(mesh, start, service);
        group.hub = TestDevice.launch(hubType, next);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !bind.filterEquals(started));
        if (started == null) {
            throw new AssertionError("the hub started no GroupPlayService");
        }
        service.withIntent(started).create().startCommand(0, 1);
        DialogFragment notice = (DialogFragment) group.hub.get().getFragmentManager().findFragmentByTag("DisclaimerDialogFragment");
        if (notice != null) {
            AlertDialog dialog = (AlertDialog) notice.getDialog();
            Button ok = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            (ok.getVisibility() == View.VISIBLE ? ok : dialog.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
            idle();
        }
        // The user answers the hub's notice; the hub then generates the group's first manifest on a worker thread, then opens the session and shares it.
        for (long end = System.currentTimeMillis() + 10000; group.hub.get().getSharedExperienceManager() == null && System.currentTimeMillis() < end; ) {
            step();
        }
        return group;
    }
}
