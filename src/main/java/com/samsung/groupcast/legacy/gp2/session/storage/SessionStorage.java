/*
 * Builds the on-disk layout for session data under an app-private container directory: each
 * session gets a folder named by its id, holding manifests, content, temp and thumbs subfolders.
 * The get methods only compute paths. They check ids with Verify.notNull and pass the session id,
 * manifest file names and content file names through resolveChildPath, so those names cannot climb
 * out of their parent. The create methods compute the same paths and make the folders when absent.
 * Manifest files are named <manifestId>.manifest and content files <contentId>.<extension>.
 */
package com.samsung.groupcast.legacy.gp2.session.storage;

import android.content.Context;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.misc.utility.Verify;

import java.io.File;
import java.io.IOException;

public abstract class SessionStorage
{

    // Private Members

    private static final String CONTAINER_DIRECTORY_NAME = "sessions";

    private static final String MANIFEST_DIRECTORY_NAME = "manifests";

    private static final String MANIFEST_FILE_EXTENSION = "manifest";

    private static final String CONTENT_DIRECTORY_NAME = "content";

    private static final String TEMP_DIRECTORY_NAME = "temp";
    
    private static final String THUMBNAILS_DIRECTORY_NAME = "thumbs";

    

    // Public Methods

    public static File createContainerDirectory()
    {
        // Context.getDir returns the app-private directory for this name and creates it if needed,
        // so every path below is rooted there.
        final File sessionsDir = App.getInstance().getDir(CONTAINER_DIRECTORY_NAME, Context.MODE_PRIVATE);
        return sessionsDir;
    }

    public static String getSessionDirectoryPath(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final File sessionsDir = createContainerDirectory();
        // The session id must name a single child of the container; an id such as "../x" or an
        // empty id is rejected by resolveChildPath.
        return resolveChildPath(sessionsDir.getAbsolutePath(), sessionId);
    }

    public static String getSessionManifestDirectoryPath(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String sessionDirPath = getSessionDirectoryPath(sessionId);
        // Subfolder names are fixed constants, so plain concatenation is used here without the
        // containment check.
        return sessionDirPath + "/" + MANIFEST_DIRECTORY_NAME;
    }

    public static String getSessionManifestFilePath(final String sessionId, final String manifestId)
    {
        Verify.notNull("sessionId", sessionId);
        Verify.notNull("manifestId", manifestId);
        final String manifestDirPath = getSessionManifestDirectoryPath(sessionId);
        return resolveChildPath(manifestDirPath, manifestId + "." + MANIFEST_FILE_EXTENSION);
    }

    public static String getSessionContentDirectoryPath(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String sessionDirPath = getSessionDirectoryPath(sessionId);
        return sessionDirPath + "/" + CONTENT_DIRECTORY_NAME;
    }
    
    public static String getSessionContentFilePath(final String sessionId, final String contentId, final String extension)
    {
        Verify.notNull("sessionId", sessionId);
        Verify.notNull("contentId", contentId);
        Verify.notNull("extension", extension);
        final String contentDirPath = getSessionContentDirectoryPath(sessionId);
        return resolveChildPath(contentDirPath, contentId + "." + extension);
    }

    /**
     * Returns dirPath + "/" + name only after confirming, through canonical paths with "." and
     * ".." resolved, that the child lies strictly inside dir. For dir "/d/sessions", name "abc"
     * gives canonical "/d/sessions/abc", which starts with "/d/sessions/" and passes; name
     * "../abc" resolves to "/d/abc" and throws. An empty name or "." resolves to the directory
     * itself and also throws, because the prefix includes a trailing separator. An IOException
     * from canonicalisation also becomes an IllegalArgumentException. The returned string is the
     * non-canonical form.
     */
    private static String resolveChildPath(final String dirPath, final String name)
    {
        final File dir = new File(dirPath);
        final File child = new File(dir, name);
        try {
            final String dirCanonical = dir.getCanonicalPath();
            final String childCanonical = child.getCanonicalPath();
            if (!childCanonical.startsWith(dirCanonical + File.separator)) {
                throw new IllegalArgumentException("path is outside of directory: " + name);
            }
        }
        catch (IOException e) {
            throw new IllegalArgumentException("could not resolve path: " + name);
        }
        return dirPath + "/" + name;
    }
    
    public static String getSessionTempDirectoryPath(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String sessionDirPath = getSessionDirectoryPath(sessionId);
        return sessionDirPath + "/" + TEMP_DIRECTORY_NAME;
    }
    
    public static String getSessionThumbnailsDirectoryPath(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String sessionDirPath = getSessionDirectoryPath(sessionId);
        return sessionDirPath + "/" + THUMBNAILS_DIRECTORY_NAME;
    }

    public static File createSessionDirectory(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String path = getSessionDirectoryPath(sessionId);
        final File dir = new File(path);
        if(!dir.exists()) {
            Logger.dx(StorageAgent.class, "getSessionDirectory", "created session directory", "path", path);
            // mkdirs also creates missing parent folders, which lets the subfolder create methods
            // below run without calling this one first; an existing directory is returned
            // untouched.
            dir.mkdirs();
        };
        return dir;
    }

    public static File createSessionManifestDirectory(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String path = getSessionManifestDirectoryPath(sessionId);
        final File dir = new File(path);
        if(!dir.exists()) {
            Logger.dx(StorageAgent.class, "getSessionManifestDirectory",
                    "created session manifest directory", "path", path);
            // StorageAgent calls this before each manifest write; mkdirs also builds the session
            // folder if it is missing.
            dir.mkdirs();
        };
        return dir;
    }

    public static File createSessionContentDirectory(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String path = getSessionContentDirectoryPath(sessionId);
        final File dir = new File(path);
        if(!dir.exists()) {
            Logger.dx(StorageAgent.class, "getSessionContentDirectory",
                    "created session content directory", "path", path);
            dir.mkdirs();
        };
        return dir;
    }
    
    public static File createSessionTempDirectory(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String path = getSessionTempDirectoryPath(sessionId);
        final File dir = new File(path);
        if(!dir.exists()) {
            Logger.dx(StorageAgent.class, "getSessionTempDirectory",
                    "created session temp directory", "path", path);
            dir.mkdirs();
        };
        return dir;
    }
    
    public static File createSessionThumbnailsDirectory(final String sessionId)
    {
        Verify.notNull("sessionId", sessionId);
        final String path = getSessionThumbnailsDirectoryPath(sessionId);
        final File dir = new File(path);
        if(!dir.exists()) {
            Logger.dx(StorageAgent.class, "getSessionThumbnailsDirectory",
                    "created session thumbnails directory", "path", path);
            dir.mkdirs();
        };
        return dir;
    }
    
}
