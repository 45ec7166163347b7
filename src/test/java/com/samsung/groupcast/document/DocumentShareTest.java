package com.samsung.groupcast.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.samsung.groupcast.R;
import com.samsung.groupcast.TestDevice;
import com.samsung.groupcast.main.MainActivity;
import com.samsung.groupcast.application.ObjectStore;
import com.samsung.groupcast.viewer.ViewerActivity;
import com.samsung.magnet.MeshTestNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentShareTest {

    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity hub = com.samsung.groupcast.main.Group.create(null).hub.get();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("PROBE dialog " + d + " " + d.getButton(-1) + " " + d.getButton(-3));
        (d.getButton(-1) != null && d.getButton(-1).getVisibility() == 0 ? d.getButton(-1) : d.getButton(-3)).performClick();
        MeshTestNode.until(() -> hub.getSession() != null && hub.getContentBroker() != null);
        System.out.println("PROBE session " + hub.getSession());
        hub.onStartShareItemSelected(R.drawable.groupcast_main_document);
        ShadowActivity.IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        System.out.println("PROBE picker " + picker.intent);
        File pdf = new File(app.getFilesDir(), "three.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj << /Type /Pages /Count 3 >>\n2 0 obj << /Type /Page >>\n3 0 obj << /Type /Page >>\n4 0 obj << /Type /Page >>\n%%EOF\n".getBytes());
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FILE", pdf.getPath()));
        MeshTestNode.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(hub).getNextStartedActivity();
        System.out.println("PROBE viewer " + viewer);
    }
}
