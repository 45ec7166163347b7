package com.samsung.groupcast.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingScratchTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out));
        TestDevice.prepare();
        MainActivity main = TestDevice.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("GROUP_NAME", "Draw")).get();
        for (int i = 0; i < 300 && main.getSharedExperienceManager() == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("SEM " + main.getSharedExperienceManager());
        main.onStartShareItemSelected(R.drawable.groupcast_main_photo);
        Intent pick = shadowOf(main).getNextStartedActivity();
        System.out.println("PICK " + pick);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < 2; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + i + ".png");
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(i == 0 ? 0xffff0000 : 0xff00ff00);
            FileOutputStream out = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            uris.add(Uri.fromFile(f));
        }
        main.onContentPicked(null, uris, "MyImages");
        Intent viewer = null;
        for (int i = 0; i < 300 && viewer == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            viewer = shadowOf(main).getNextStartedActivity();
        }
        System.out.println("VIEWER " + viewer);
        ViewerActivity v = TestDevice.launch(ViewerActivity.class, viewer).get();
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("VIEWER UP " + v.findViewById(R.id.view_pager));
    }
}
