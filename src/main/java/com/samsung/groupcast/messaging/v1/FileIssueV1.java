/*
 * Describes a local file to be issued for exchange: a FileInfo built from a DataKey with a random
 * issue id, plus the local path. The two factories differ only in the data type they use and in
 * the extra value they append to the FileInfo.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.DataKey;
import com.samsung.groupcast.messaging.FileIssue;
import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

// format: <fileInfo>
public class FileIssueV1 extends BaseFileExchangeMessageV1 implements FileIssue {
    public static FileIssueV1 createFileIssueForManifest(String sessionId, String manifestId, String filePath) {
        Verify.notNull("sessionId", sessionId);
        Verify.notNull("manifestId", manifestId);
        Verify.notNull("filePath", filePath);

        final DataKey dataKey = new DataKey("MANIFEST", manifestId);
        final FileIssueV1 fileIssue = new FileIssueV1(dataKey, filePath);
        // Manifest issues carry the session id as their extra value, whereas content issues carry
        // a file name.
        fileIssue.getFileInfo().appendValue(sessionId);
        return fileIssue;
    }
    
    public static FileIssueV1 createFileIssueForContent(String contentId, String filePath) {
        Verify.notNull("contentId", contentId);
        Verify.notNull("filePath", filePath);

        final DataKey dataKey = new DataKey("CONTENT", contentId);
        final FileIssueV1 fileIssue = new FileIssueV1(dataKey, filePath);
        // Only the name that FileTools.getFilename takes from the path is appended; the full local
        // path stays in mPath.
        final String filename = FileTools.getFilename(filePath);
        fileIssue.getFileInfo().appendValue(filename);
        return fileIssue;
    }
    
    /**
     * Local only: the path is never added to the FileInfo.
     */
    private final String mPath;
    
	public FileIssueV1(DataKey dataKey, String filePath) {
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
        return StringTools.getDebugString(getClass(), "type", getType(), "info", getFileInfo(), "filePath", mPath);
    }
}
