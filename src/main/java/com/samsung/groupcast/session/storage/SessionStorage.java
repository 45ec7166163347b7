package com.samsung.groupcast.session.storage;

import android.content.Context;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.Verify;

import java.io.File;

/**
 * SessionStorage provides the paths and directories used to store the files of a Session.
 */
public abstract class SessionStorage {

    /**
     * Layout: sessions/<sessionId>/ holds the manifests, content, temp and thumbs subdirectories.
     */
    private static final String CONTAINER_DIRECTORY_NAME = "sessions";

    private static final String MANIFEST_DIRECTORY_NAME = "manifests";
    private static final String MANIFEST_FILE_EXTENSION = "manifest";

    private static final String CONTENT_DIRECTORY_NAME = "content";
    private static final String TEMP_DIRECTORY_NAME = "temp";
    private static final String THUMBNAILS_DIRECTORY_NAME = "thumbs";

    /**
     * Create the container directory for all Sessions.
     * All Session-specific directories are kept in this directory, named after the session's id.
     * @return a File representing the container directory.
     */
    public static File createContainerDirectory() {
        // Context.getDir creates the app-private directory if needed. Every path lookup below
        // calls this, so each lookup also ensures the container exists.
        return App.getInstance().getDir(CONTAINER_DIRECTORY_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Returns the path of the directory of a given session, inside the container directory.
     * @param sessionId the id of the session for which the directory path must be returned.
     * @return an absolute path to a directory, a directory may or may not exist.
     */
    public static String getSessionDirectoryPath(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        File container = createContainerDirectory();
        // The session id is used verbatim as a path segment, with no escaping, so it must be a
        // valid single directory name. Example: "abc" gives "<container>/abc".
        String sessionDirectoryPath = container.getAbsolutePath() + "/" + sessionId;
        return sessionDirectoryPath;
    }

    /**
     * Returns the path of the directory which stores the manifests (versions) of a given session.
     * @param sessionId the id of the session for which the manifest directory path must be returned.
     * @return an absolute path to a directory, a directory may or may not exist.
     */
    public static String getSessionManifestDirectoryPath(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String sessionDirectoryPath = getSessionDirectoryPath(sessionId);
        String sessionManifestDirectoryPath = sessionDirectoryPath + "/" + MANIFEST_DIRECTORY_NAME;
        return sessionManifestDirectoryPath;
    }

    /**
     * Returns the file path of the manifest stored under 'manifestId', under the directory of a given session with 'sessionId'.
     * @param sessionId the id of the session containing the manifest.
     * @param manifestId the id of the manifest under this session.
     * @return an absolute path to a manifest file, the file may or may not exist.
     */
    public static String getSessionManifestFilePath(String sessionId, String manifestId) {
        Verify.notNull("sessionId", sessionId);
        Verify.notNull("manifestId", manifestId);
        String manifestDirectory = getSessionManifestDirectoryPath(sessionId);
        // Example: session "s1" and manifest "m7" give "<container>/s1/manifests/m7.manifest".
        String manifestFilePath = manifestDirectory + "/" + manifestId + "." + MANIFEST_FILE_EXTENSION;
        return manifestFilePath;
    }

    /**
     * Returns the path of the directory which stores the content files of a given session.
     * @param sessionId the id of the session for which the content directory path must be returned.
     * @return an absolute path to a directory, a directory may or may not exist.
     */
    public static String getSessionContentDirectoryPath(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String sessionDirectoryPath = getSessionDirectoryPath(sessionId);
        String sessionContentDirectoryPath = sessionDirectoryPath + "/" + CONTENT_DIRECTORY_NAME;
        return sessionContentDirectoryPath;
    }

    /**
     * Returns the file path of the content stored under 'contentId', under the directory of a given session with 'sessionId'.
     * @param sessionId the id of the session containing the content.
     * @param contentId the id of the content under this session.
     * @param extension the extension of the content (image, sound, document, etc.)
     * @return an absolute path to a content file, the file may or may not exist.
     */
    public static String getSessionContentFilePath(String sessionId, String contentId, String extension) {
        Verify.notNull("sessionId", sessionId);
        Verify.notNull("contentId", contentId);
        Verify.notNull("extension", extension);
        String contentDirectory = getSessionContentDirectoryPath(sessionId);
        // The extension goes after a dot that is added here, so pass it without one. Example:
        // "photo" and "jpg" give ".../content/photo.jpg", while ".jpg" would give "photo..jpg".
        String contentFilePath = contentDirectory + "/" + contentId + "." + extension;
        return contentFilePath;
    }

    /**
     * Returns the path of the directory which stores the temporary local files of a given session.
     * @param sessionId the id of the session for which the temporary local file directory path must be returned.
     * @return an absolute path to a directory, a directory may or may not exist.
     */
    public static String getSessionTempDirectoryPath(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String sessionDirectoryPath = getSessionDirectoryPath(sessionId);
        String sessionTempDirectoryPath = sessionDirectoryPath + "/" + TEMP_DIRECTORY_NAME;
        return sessionTempDirectoryPath;
    }

    /**
     * Returns the path of the directory which stores the thumbnails of a given session.
     * @param sessionId the id of the session for which the thumbnail directory path must be returned.
     * @return an absolute path to a directory, a directory may or may not exist.
     */
    public static String getSessionThumbnailsDirectoryPath(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String sessionDirectoryPath = getSessionDirectoryPath(sessionId);
        String sessionThumbnailDirectoryPath = sessionDirectoryPath + "/" + THUMBNAILS_DIRECTORY_NAME;
        return sessionThumbnailDirectoryPath;
    }

    /**
     * Creates the directory which is associated with a session identified with the given session id.
     * This directory is used to store only those files associated with the Session.
     * The directory is created only if necessary.
     * @param sessionId the id of the session to which the retrieved directory should be associated.
     * @return a valid File object, it may or may not be associated with an existing directory.
     */
    public static File createSessionDirectory(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String path = getSessionDirectoryPath(sessionId);
        File directory = new File(path);
        // If another thread creates the directory between this check and mkdirs, mkdirs just
        // returns false and the directory is still usable.
        if (!directory.exists()) {
            Logger.dx(StorageAgent.class, "getSessionDirectory", "created session directory", "path", path);
            // mkdirs also creates missing parents, including the container. Its result is not
            // checked, so the returned File may name a directory that does not exist.
            directory.mkdirs();
        }
        return directory;
    }


    /**
     * Creates the directory holding all the Manifests of a Session.
     * The directory is created only if necessary.
     * @return File a valid File object, associated with a possibly-new or possibly-existing directory.
     */
    public static File createSessionManifestDirectory(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String path = getSessionManifestDirectoryPath(sessionId);
        File directory = new File(path);
        // mkdirs also creates the session directory if it is missing, so callers need not create
        // it first.
        if (!directory.exists()) {
            Logger.dx(StorageAgent.class, "getSessionManifestDirectory", "created session manifest directory", "path", path);
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Creates the directory associated to the content of a Session. The directory is created only if necessary.
     * @return File a valid File object, associated with a possibly-new or possibly-existing directory.
     */
    public static File createSessionContentDirectory(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String path = getSessionContentDirectoryPath(sessionId);
        File directory = new File(path);
        // As for manifests, the session directory is created as a parent when missing.
        if (!directory.exists()) {
            Logger.dx(StorageAgent.class, "getSessionContentDirectory", "created session content directory", "path", path);
            directory.mkdirs();
        }
        return directory;
    }
    
    /**
     * Creates the directory associated to the temporary local files of a Session. 
     * The directory is created only if necessary.
     * @return File a valid File object, associated with a possibly-new or possibly-existing directory.
     */
    public static File createSessionTempDirectory(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String path = getSessionTempDirectoryPath(sessionId);
        File directory = new File(path);
        // As for manifests, the session directory is created as a parent when missing.
        if (!directory.exists()) {
            Logger.dx(StorageAgent.class, "getSessionTempDirectory", "created session temp directory", "path", path);
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Creates the directory associated to the thumbnails of a Session.
     * The directory is created only if necessary.
     * @return File a valid File object, associated with a possibly-new or possibly-existing directory.
     */
    public static File createSessionThumbnailsDirectory(String sessionId) {
        Verify.notNull("sessionId", sessionId);
        String path = getSessionThumbnailsDirectoryPath(sessionId);
        File directory = new File(path);
        // As for manifests, the session directory is created as a parent when missing.
        if (!directory.exists()) {
            Logger.dx(StorageAgent.class, "getSessionThumbnailsDirectory", "created session thumbnails directory", "path", path);
            directory.mkdirs();
        }
        return directory;
    }

}
