package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.core.messaging.FileExchangeMessage;
import com.samsung.groupcast.core.messaging.FileInfo;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.UUID;

/**
 * Abstract base implementation of the {@link FileExchangeMessage} interface.
 * {@hide}
 */
public abstract class BaseFileExchangeMessageV1 implements FileExchangeMessage {
    private final FileInfo mInfo;

    /**
     * Creates a new instance with the specified information.
     * @param dataKey a {@link DataKey} object representing the type and ID of the file
     */
    public BaseFileExchangeMessageV1(DataKey dataKey) {
        // Each instance built from a key gets a fresh random issue ID, so two messages for the
        // same key never share one.
        String fileIssueId = UUID.randomUUID().toString();
        mInfo = new FileInfo(dataKey, fileIssueId);
    }

    /**
     * Creates a new instance with the specified information.
     * @param info information about the file associated with this message
     * @throws IllegalArgumentException if <code>info</code> is null
     */
    public BaseFileExchangeMessageV1(FileInfo info) {
        // Keeps the given FileInfo as is, so the ID it already carries is preserved.
        Verify.notNull("info", info);
        mInfo = info;
    }

    @Override
    public String getType() {
        return "FILE_EXCHANGE_V1";
    }

    @Override
    public FileInfo getFileInfo() {
        return mInfo;
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "info", mInfo);
    }
}
