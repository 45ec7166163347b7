package com.samsung.groupcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.samsung.magnet.service.MagnetService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device the app runs on in tests and in the start command: a Samsung phone on Wi-Fi whose mesh
 * service (MagnetService) answers the app's bind, and whose user grants the permissions the app asks for.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /** Prepares the device; returns the mesh service, which the caller destroys at the end. */
    public static ServiceController<MagnetService> prepare() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        ServiceController<MagnetService> service = Robolectric.buildService(MagnetService.class).create();
        Intent intent = new Intent("com.samsung.groupcast.MAGNET_SERVICE").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MagnetService.class),
                service.get().onBind(intent));
        return service;
    }

    /** Starts the activity and, if it asks for permissions, grants them as the user would. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            controller.pause();
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            controller.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
