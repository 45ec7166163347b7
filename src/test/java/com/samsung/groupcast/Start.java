/*
 * Starts one of the app's components under Robolectric, choosing it from system properties, and
 * prints what it shows. The device is prepared first, so the manufacturer, Wi-Fi state and mesh
 * bind are in place when the component starts. An explicit intent is built with an optional action
 * and typed extras, and the code then branches on the class. An activity goes through
 * TestDevice.launch so its permission requests are answered; its visible texts and any showing
 * dialog are printed and its decor view is drawn to a PNG. A service is created and started, and a
 * receiver is instantiated and called directly.
 */
package com.samsung.groupcast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts a component of the app the way Android would, under Robolectric.
 * System properties: start.component (class name; default: the manifest's launcher activity), start.action,
 * start.extras ("key=value,key2=value2"; true/false and whole numbers become booleans and ints).
 * The device is a TestDevice: its user grants the permissions asked for.
 * An activity is brought to its first screen, its visible texts are printed and a PNG of it is saved
 * under target/; a service is created and started; a receiver or widget provider gets the intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.prepare();
        String name = System.getProperty("start.component", "");
        // An empty or absent start.component means the launcher activity. The query is limited to
        // the app's own package and the first match is taken, so with no match get(0) throws
        // IndexOutOfBoundsException.
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            name = found.get(0).activityInfo.name;
        }
        Class<?> type = Class.forName(name);
        Intent intent = new Intent().setComponent(new ComponentName(app, type));
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        // An empty property splits to one empty string, which has no '=' and is skipped, as is a
        // pair starting with '=' (eq is 0). Only the first '=' splits, so "url=a=b" gives key url
        // and value "a=b".
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                // The type comes from the text: "count=42" puts int 42 and "quiet=true" puts
                // boolean true. "x=12345678901" has more than nine digits, so it stays a string,
                // which keeps Integer.parseInt from overflowing.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        System.out.println("START " + name + " " + intent);
        if (Activity.class.isAssignableFrom(type)) {
            Activity activity = TestDevice.launch(type.asSubclass(Activity.class), intent).get();
            ShadowLooper.idleMainLooper();
            System.out.println("SCREEN " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // A dialog has its own window outside the activity's decor view, so the latest one is
            // printed separately, and only while it still shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("DIALOG");
                printTexts(dialog.getWindow().getDecorView());
            }
            save(root, activity.getClass().getSimpleName());
        } else if (Service.class.isAssignableFrom(type)) {
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            ShadowLooper.idleMainLooper();
            System.out.println("SERVICE started " + service.getClass().getName());
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            BroadcastReceiver receiver = type.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
            ShadowLooper.idleMainLooper();
            System.out.println("RECEIVER handled " + intent.getAction());
        }
    }

    /**
     * Walks the tree depth-first and prints texts in tree order. A view that is not VISIBLE is
     * skipped with its whole subtree, and empty texts are left out; buttons count, since Button
     * extends TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, String name) throws Exception {
        // A view that has not been laid out has width or height 0, and Bitmap.createBitmap refuses
        // zero sizes, so each side is at least 1 pixel.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException. The name depends only on the simple class name, so a later run
        // overwrites the earlier image.
        File file = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + file.getPath());
    }
}
