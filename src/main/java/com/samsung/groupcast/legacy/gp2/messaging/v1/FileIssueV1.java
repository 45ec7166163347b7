package com.samsung.groupcast.legacy.gp2.messaging.v1;

import com.samsung.groupcast.core.messaging.DataKey;
import com.samsung.groupcast.core.messaging.FileIssue;
import com.samsung.groupcast.misc.utility.FileTools;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

/**
 * V1 implementation of the {@link FileIssue} interface. This subclasses
 * {@link BaseFileExchangeMessageV1}.
 * {@hide}
 */
public class FileIssueV1 extends BaseFileExchangeMessageV1 implements FileIssue {
    private final String mPath;

    /**
     * Tags the manifest file info with the session ID, so a receiver can tell which session the
     * manifest belongs to.
     */
    public static FileIssueV1 createFileIssueForManifest(String sessionId, String manifestId,
                                                         String filePath) {
        Verify.notNull("sessionId", sessionId);
        Verify.notNull("manifestId", manifestId);
        Verify.notNull("filePath", filePath);

        FileIssueV1 issue;
        DataKey dataKey = new DataKey("MANIFEST", manifestId);
        issue = new FileIssueV1(dataKey, filePath);
        // Appended after construction, so the file info gets the new random issue ID from the base
        // constructor before the value is added.
        issue.getFileInfo().appendValue(sessionId);
        return issue;
    }

    /**
     * For content, only the file name is added to the info; the full path stays local in mPath and
     * is not added to it.
     */
    public static FileIssueV1 createFileIssueForContent(String contentId, String filePath) {
        Verify.notNull("contentId", contentId);
        Verify.notNull("filePath", filePath);

        FileIssueV1 issue;
        DataKey dataKey = new DataKey("CONTENT", contentId);
        issue = new FileIssueV1(dataKey, filePath);
        String filename = FileTools.getFilename(filePath);
        issue.getFileInfo().appendValue(filename);
        return issue;
    }

    /**
     * Creates a new instance with the specified information.
     * @param dataKey a {@link DataKey} object representing the type and ID of the file
     * @param filePath the path to the file being issued
     */
    public FileIssueV1(DataKey dataKey, String filePath) {
        // The base constructor runs before the path is checked, so a null path throws only after a
        // new issue ID has been generated.
        super(dataKey);
        Verify.notNull("filePath", filePath);
        mPath = filePath;
    }

    @Override
    public String getFilePath() {
        return mPath;
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(),
                                          "type", getType(),
                                          "info", getFileInfo(),
                                          "filePath", mPath);
    }
}
