/*
 * Immutable holder for an image's EXIF orientation value, with a debug string form for logging.
 */
package com.samsung.groupcast.graphics;

import com.samsung.groupcast.utility.StringTools;

public class ExifData {

    private final int mOrientation;

    public ExifData(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(),
            "orientation", mOrientation
        );
    }

}
