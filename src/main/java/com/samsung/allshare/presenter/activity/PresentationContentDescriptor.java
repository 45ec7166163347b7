/*
 * Reads the streams a share intent carries and decides whether they can become a presentation. The
 * constructor collects the URIs from the single or multiple send actions and keeps the legacy JSON
 * extra. It marks the content supported only when at least one stream exists and every stream
 * resolves to an image or audio type. getNextIntent then repacks the URIs and the JSON into one
 * intent for PresenterSlidePackager, or returns null when the content is unsupported.
 */
package com.samsung.allshare.presenter.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.samsung.groupcast.utility.IntentTools;

import java.util.ArrayList;

/**
 * Describes the content an intent shares for a presentation: the streams it carries, and whether
 * all of them are pictures or audio, which PresenterSlidePackager packs for the viewer.
 */
public class PresentationContentDescriptor {

    private final ArrayList<Uri> uris = new ArrayList<Uri>();
    private final String legacyContentJson;
    private boolean supported;

    public PresentationContentDescriptor(Activity activity, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || IntentTools.ACTION_PRIVATE_SEND.equals(action)
                || IntentTools.ACTION_LEGACY_PRIVATE_SEND.equals(action)) {
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) || IntentTools.ACTION_PRIVATE_SEND_MULTIPLE.equals(action)
                || IntentTools.ACTION_LEGACY_PRIVATE_SEND_MULTIPLE.equals(action)) {
            final ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Uri uri : list) {
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
        }

        // An empty list is never supported, even though the loop below would find nothing to
        // reject.
        supported = !uris.isEmpty();
        for (Uri uri : uris) {
            String type = activity.getContentResolver().getType(uri);
            if (type == null) {
                type = intent.getType();
            }
            if (type == null || !(type.startsWith("image/") || type.startsWith("audio/"))) {
                supported = false;
            }
        }

        final String json = intent.getStringExtra(IntentTools.EXTRA_LEGACY_CONTENT_JSON_KEY);
        // A missing extra becomes an empty JSON object, so the packager always receives the key.
        legacyContentJson = json != null ? json : "{}";
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * The packager intent for supported content, or null.
     */
    public Intent getNextIntent(Activity activity) {
        if (!supported) {
            return null;
        }
        final Intent intent = new Intent(activity, PresenterSlidePackager.class);
        // Always a multiple send, even for one stream, so the packager reads a single list extra.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(IntentTools.EXTRA_LEGACY_CONTENT_JSON_KEY, legacyContentJson);
        return intent;
    }
}
