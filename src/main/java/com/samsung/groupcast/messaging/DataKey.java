/*
 * Names a piece of shared data by a type and id pair held in Pair's first and second fields, so
 * equality and hashing come from Pair. The null checks come after super because the call to super
 * must come first.
 */
package com.samsung.groupcast.messaging;

import android.util.Pair;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

public class DataKey extends Pair<String, String> {

    public DataKey(String dataType, String dataId) {
        super(dataType, dataId);
        Verify.notNull("dataType", dataType);
        Verify.notNull("dataId", dataId);
    }

    public String getDataType() {
        return first;
    }

    public String getDataId() {
        return second;
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "dataType", getDataType(), "dataId",
                getDataId());
    }
}
