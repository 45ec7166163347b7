/*
 * Reacts to a package-installed broadcast. When the data URI is a package URI naming the shared
 * viewer package, it starts an activity by the install-only action, and if that launch throws it
 * tries a second viewer action instead; every other broadcast is ignored.
 */
package com.lordedor.office.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class HanOfficePackageInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            boolean isPackage = data.getScheme().equals("package");
            boolean isPackageAdded = Intent.ACTION_PACKAGE_ADDED.equals(action);
            boolean isSharedViewer = data.toString().contains("com.lordedor.androidpc.launcher.sharedviewer");
            // All three conditions must hold, so removals, other actions or other packages leave
            // the receiver doing nothing.
            if (isPackage && isPackageAdded && isSharedViewer) {    // install
                try {
                    Intent launchIntent = new Intent("com.lordedor.androidpc.intent.action.INSTALL_ONLY");
                    // A receiver context is not an activity, so the new-task flag is needed for
                    // startActivity to accept the intent.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // Fall back to the shared viewer action.
                        Intent launchIntent = new Intent("com.lordedor.androidpc.launcher.shared.viewer");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
}
