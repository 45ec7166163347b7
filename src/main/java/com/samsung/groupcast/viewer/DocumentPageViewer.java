package com.samsung.groupcast.viewer;

import android.os.Bundle;

import com.samsung.groupcast.session.model.DocumentPageItem;

/**
 * Shows one page of a shared document: the content broker renders the page to a picture, which is shown
 * and drawn on like any other picture.
 */
public class DocumentPageViewer extends ImageViewer {

    public static DocumentPageViewer newInstance(DocumentPageItem documentPageItem) {
        DocumentPageViewer viewer = new DocumentPageViewer();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ITEM", documentPageItem);
        viewer.setArguments(arguments);
        return viewer;
    }
}
