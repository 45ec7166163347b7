/*
 * Helpers for files in the app's private storage: name and extension parsing, type lookup by
 * extension, reading, copying and deleting, and preparing shared images and content URIs.
 * getResizedImage copies a source image into the temp directory, then may decode, rotate and
 * re-encode it as JPEG into the image directory. getCheckUri sends matching content URIs through
 * getGmailAttachement and makeTempFileFromStream, which stream them into temp files. Both private
 * directories come from the App context, so these methods only work once App.getInstance() is
 * available.
 */
package com.samsung.groupcast.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.samsung.groupcast.application.App;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.graphics.BitmapLoadResult;
import com.samsung.groupcast.graphics.BitmapTools;
import com.samsung.groupcast.math.MathTools;
import com.samsung.groupcast.session.model.ContentType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This class provides the minimum amount of functionality necessary to read
 * and write data on disk.
 */
public class FileTools
{
    ////////////////////////////////////////////////////////////////////////////
    // Public Constants
    ////////////////////////////////////////////////////////////////////////////

    public static final int SIZE_1K = 1024;
    /**
     * Sizes are byte counts built from SIZE_1K; SIZE_10M is the upper clamp for copy buffers.
     */
    public static final int SIZE_8K = 8 * SIZE_1K;
    public static final int SIZE_16K = 16 * SIZE_1K;
    public static final int SIZE_32K = 32 * SIZE_1K;
    public static final int SIZE_64K = 64 * SIZE_1K;
    public static final int SIZE_128K = 128 * SIZE_1K;
    public static final int SIZE_256K = 256 * SIZE_1K;
    public static final int SIZE_512K = 512 * SIZE_1K;
    public static final int SIZE_1M = 1024 * SIZE_1K;
    public static final int SIZE_10M = 10 * SIZE_1M;
    /**
     * Returned by getFileType when the extension is in none of the supported sets.
     */
    public static final int UNKNOWN = -1;
    /**
     * Names passed to Context.getDir, which creates a private directory under that name if it does
     * not yet exist.
     */
    public static final String TMP_DIR_NAME = "gp_tmp_dir";
    public static final String TMP_DIR_IMG_NAME = "gp_img_dir";


    ////////////////////////////////////////////////////////////////////////////
    // Public Interface
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves the base filename from the path specified.  Drops anything
     * before the last separator.
     *
     */
    public static String getFilename(
         String path)
    {
        Verify.notNull("path", path);

        // Splits on the platform separator, so "/a/b/photo.jpg" gives "photo.jpg" and a path with
        // no separator is returned unchanged.
        final int separatorIndex = path.lastIndexOf(File.separator);
        return (separatorIndex != -1) ? path.substring(separatorIndex + 1) : path;
    }

    public static String getResizedImage(
            String path, long minResizeSize, int quality, int maxWidth, int maxHeight)
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            // The working copy keeps the source file name inside the temp directory, so a later
            // call for a different source with the same name overwrites it.
            String tmpFilePath = getTempDir().getPath()+File.separator+getFilename(path);
            // A path already in the temp directory equals its own target, so copying is skipped;
            // the boolean result of copyFile is not checked, and the existence test below serves
            // instead.
            if (!tmpFilePath.equals(path))
            {
                copyFile(path, tmpFilePath, SIZE_1M);
            }
            File imgFile = new File(tmpFilePath);
            if (imgFile == null || !imgFile.exists())
            {
                Logger.logCallerInfo("file is null or notexist...");
                return null;
            }

            // GIFs are returned as the unmodified copy, before any decoding.
            if(tmpFilePath.toLowerCase(Locale.getDefault()).endsWith(".gif"))
            {
                return tmpFilePath;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, which
            // lets the size check run cheaply.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(tmpFilePath, options);
            //--------------------------------------------
            // if file size is smaller than {minResizeSize} and resolution is within {maxWidth}x{maxHeight}, skip.
            long fileSize = imgFile.length();
            boolean needChangeSize = false;
            // Both limits must hold to skip: e.g. with a minimum of 500K and a 1280x1280 limit, a
            // 300K 1200x900 file is returned as is, while a 600K file of the same size, or a 300K
            // 2000x900 file, goes on to decoding.
            if (fileSize < minResizeSize && options.outWidth <= maxWidth && options.outHeight <= maxHeight)
            {
                needChangeSize = false;
            }
            else
            {
                needChangeSize = true;
            }

            if (!needChangeSize)
            {
                Logger.logCallerInfo("size is not big skip...");
                return tmpFilePath;
            }

            int orientation = 0;
            Bitmap b = null;
            // need resize.
            // Loading image using sub-sampling from path.
            BitmapLoadResult bitmapLoadResult = BitmapTools.decodeBitmapFromPath(tmpFilePath, maxWidth, maxHeight);
            if (bitmapLoadResult == null)
            {
                Logger.logCallerInfo("decode failed.");
                return tmpFilePath;
            }

            b = bitmapLoadResult.getBitmap();
            orientation = bitmapLoadResult.getExifData().getOrientation();

            // Only the three EXIF rotation values map to an angle; every other orientation,
            // including flips, leaves the angle at 0.
            float ofAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                ofAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                ofAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                ofAngle = 270;
            }

            // rotate image
            Matrix matrix = new Matrix();
            matrix.postRotate(ofAngle);
            // Rotating by 90 or 270 swaps width and height, so the bounds check below runs on the
            // upright image, not on the decoded one.
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

            if (b == null)
            {
                Logger.logCallerInfo("b is null...");
                return tmpFilePath;
            }

            // If the decoded, rotated bitmap already fits, the unscaled temp copy is returned and
            // no JPEG is written.
            if(b.getWidth() <= maxWidth && b.getHeight() <= maxHeight)
            {
                Logger.logCallerInfo("resolution is not big skip...");
                return tmpFilePath;
            }

            //--------------------------------------------
            // Resize image.
            // get new file name.
            String dir = getDirectoryForImageResized(false);
            // The output name is the basename plus "_" and ".jpg" in the image directory, so
            // "<tmp>/photo.png" becomes "<imgdir>/photo_.jpg" whatever the source format was.
            tmpFilePath = dir + "/" + getBasename(tmpFilePath) + "_" + ".jpg";

            Logger.logCallerInfo("- start resize..." + tmpFilePath);
            File newFile = new File(tmpFilePath);
            fileOutputStream = new FileOutputStream(newFile);
            // The bitmap is written as JPEG at the caller's quality into the stream that the
            // finally block closes.
            b.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            Logger.logCallerInfo("- end resize..." + tmpFilePath + " size:" + (newFile.length() / 1024) + "kb");

            b.recycle();

            return tmpFilePath;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // On any exception the original source path is returned, not the temp copy.
            return path;
        }
        finally
        {
            if(fileOutputStream!=null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    public static Uri getGmailAttachement(Uri i_uri)
    {
        Cursor cur = null;
        Uri tempLoc = null;
        InputStream inS = null;
        Logger.i("GroupCast_FileTools", "uri:"+i_uri.toString());

        try
        {
            Logger.i("GroupCast_FileTools", "start");
            // Retrieve GMail Attachments
            cur = App.getInstance().getContentResolver().query(i_uri,
                    null, null, null, null);
            if (cur != null)
            {
                Logger.i("GroupCast_FileTools", "start cur");
                // Collect Datas from the Cursor
                cur.moveToFirst();
                // The attachment's file name is read from column 0 of the first row; it becomes
                // the suffix of the temp file.
                String orgFileName = cur.getString(0);

                // Open the Attachment Stream
                try
                {
                    inS = App.getInstance().getContentResolver().openInputStream(i_uri);
                    // makeTempFileFromStream closes the stream on every path once it has been
                    // given a non-null name, so it is not closed here.
                    tempLoc = makeTempFileFromStream(inS, orgFileName);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                Logger.i("GroupCast_FileTools", "end cur");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("GMAIL", e.getMessage());
        }
        finally
        {
            // The cursor is closed whether or not the copy succeeded; the result stays null on any
            // failure.
            if (cur != null)
                cur.close();
        }
        Logger.i("GroupCast_FileTools", "ret :"+tempLoc);
        return tempLoc;
    }

    /**
     * Builds a new list: URIs whose host matches the attachment check are replaced by the Uri of a
     * local temp copy and dropped if copying fails, and all others pass through unchanged, so the
     * result can be shorter than the input.
     */
    public static ArrayList<Uri> getCheckUri(ArrayList<Uri> uris)
    {
        ArrayList<Uri> newUris = new ArrayList<Uri>();

        for(int i  = 0 ; i < uris.size(); i++)
        {
            Logger.i("GroupCast_FileTools a", ""+i+":"+uris.toString());
            if(uris.get(i).getHost() != null && uris.get(i).getHost().contains("gmail-ls"))
            {
                Uri f =  getGmailAttachement(uris.get(i));
                if(f == null)
                    continue;
                Logger.i("GroupCast_FileTools b", ""+i+":"+f);
                newUris.add(f);
            }
            else
            {
                Logger.i("GroupCast_FileTools d", ""+i+":"+ uris.get(i));
                newUris.add(uris.get(i));
            }
        }

        return newUris;
    }
    
    public static Uri makeTempFileFromStream(InputStream in, String name)
    {
    	// Returns null without touching the stream when either argument is null.
    	if( in == null || name == null )
    	{
    		return null;
    	}
    	
    	int inputBufferSize = 40 * SIZE_1K;
		
    	// Open the output file
        Uri outURI = null;
        FileOutputStream out = null;
        try
        {
        	// createTempFile adds a unique part between the prefix and the suffix, e.g.
        	// "report.pdf" becomes a file like "gma<unique>report.pdf" in the temp directory,
        	// keeping the original extension.
        	File outFile = File.createTempFile("gma", getFilename(name), getTempDir());
        	outFile.deleteOnExit();
        	outURI = Uri.fromFile(outFile);
            out = new FileOutputStream(outFile);
        }
        catch(Exception e)
        {
        	Logger.wx(
        			FileTools.class, "makeTempFileFromStream", "output file could not be opened",
        			"uri", outURI, "bufferSize", inputBufferSize, "exception", e.getMessage() );
        	
        	// The input is closed here because the finally block below is never reached on this
        	// path.
        	closeStreamIfPossible(in);
        	return null;
        }

        boolean success = false;
        try
        {
        	final int minBufferSize = 16 * SIZE_1K;
        	final int maxBufferSize = 10 * SIZE_1M;
        	// The clamp keeps the buffer between 16K and 10M; the fixed 40K request lies inside
        	// that range, so reads of inputBufferSize fit the buffer.
        	final int bufferSize = MathTools.clamp(inputBufferSize, minBufferSize, maxBufferSize);
        	final byte buffer[] = new byte[bufferSize];
        	
        	while( true )
        	{
        		int bytesRead = in.read(buffer, 0, inputBufferSize);
        		if( bytesRead == -1 )
        		{
        			success = true;
        			break;
        		}

        		out.write(buffer, 0, bytesRead);
        	}
        }
        catch(IOException e)
        {
        	Logger.wx(
        			FileTools.class, "makeTempFileFromStream", "output file could not be opened",
        			"uri", outURI, "bufferSize", inputBufferSize, "exception", e.getMessage() );
        	
        	outURI = null;
        }
        finally
        {
            closeStreamIfPossible(in);
            closeStreamIfPossible(out);
        }

        // The Uri is returned only after end of stream is reached; a read or write failure gives
        // null, though the partly written file is left on disk.
        return success ? outURI : null;
    }         
    
    public static File getTempDir()
    {
    	return App.getInstance().getDir(TMP_DIR_NAME, Context.MODE_PRIVATE);
    }
    
    public static File getTempImgDir()
    {
    	return App.getInstance().getDir(TMP_DIR_IMG_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the absolute path of the resized-image directory, creating it if needed; cleaning
     * empties it by renaming the old directory aside and deleting that copy in the background.
     */
    public static String getDirectoryForImageResized(boolean a_cleanDir)
    {
    	File tmpdir = getTempImgDir();
    	if(!tmpdir.exists())
    	{
    		tmpdir.mkdir();
    	}
    	
    	String ret = tmpdir.getAbsolutePath();
    	if(a_cleanDir)
    	{
        	Logger.logCallerInfo("cleaning!!");
        	
        	if( tmpdir.isDirectory() == false)
        	{
        		Logger.logCallerInfo("it is not dir!!");
        	}
        	else if( tmpdir.list().length > 0 )
        	{
        		// The old directory is renamed to a sibling whose name puts the path's hash code
        		// in place of the directory name, so a fresh, empty directory can be made at once
        		// under the original name.
        		File todel = new File(ret.replace(TMP_DIR_IMG_NAME, ""+ret.hashCode()));
        		tmpdir.renameTo(todel);
        		tmpdir.mkdir();
        		
        		// delete tmp
				new AsyncTask<File, Void, Void>()
				{
					@Override
					protected Void doInBackground(File... params)
					{
						File dir = params[0];
						// Deletion runs on a background thread, so the returned directory is
						// usable before the old contents are gone.
						FileTools.deleteDirectoryRecursively(dir.getAbsolutePath());

						return null;
					}
				}.execute(todel);
        	}
    	}
    	return ret;
    }

    /**
     * Returns the filename of the path with its extension removed.
     */
    public static String getBasename(
            String path)
    {
        Verify.notNull("path", path);

        String basename = getFilename(path);
        // Only the last dot counts, so "/a/b.tar.gz" gives "b.tar" and "/a/README" gives "README".
        final int separatorIndex = basename.lastIndexOf(".");
        if( separatorIndex != -1 )
            basename = basename.substring(0, separatorIndex);
        return basename;
    }

    /**
     * Retrieves the filename extension from the path specified.  Returns an empty string if there is no extension.
     *
     */
    @SuppressLint("DefaultLocale")
	public static String getExtension(
         String path)
    {
        Verify.notNull("path", path);

        final int dotIndex = path.lastIndexOf('.');
        if( dotIndex < 0 )
            return "";
        
        final int slashIndex = path.lastIndexOf('/');
        // A dot before the last slash belongs to a directory name, so "/a.b/c" has no extension.
        if( slashIndex > dotIndex )
            return "";
        
        // Lowercased in the default locale, so "/a/Photo.JPG" gives "jpg".
        return path.substring(dotIndex + 1).toLowerCase();
    }
    
    
    /**
     * Gets the file type of the path specified.  Returns UNKNOWN if the
     * extension could not be recognized.
     *
     */
    public static int getFileType(
         String path)
    {
        final String extension = getExtension(path);
        // The sets are checked in order (document, image, collage), and the first set containing
        // the extension decides the code: 1, 3 or 5.
        if( ContentType.SUPPORTED_DOCUMENT_FILE_EXTENSIONS.contains(extension) )
            return 1;

        if( ContentType.SUPPORTED_IMAGE_FILE_EXTENSIONS.contains(extension) )
            return 3;

        if( ContentType.SUPPORTED_COLLAGE_FILE_EXTENSIONS.contains(extension) )
            return 5;

        return UNKNOWN;
    }
    
    /**
     * Reads the entire content of a file into a String using the default
     * character set.  Returns null if the file could not be read.
     *
     */
    public static String readFileAsString(
         String path)
    {
        return readFileAsString(path, Charset.defaultCharset());
    }
    
    /**
     * Reads the entire content of a file into a String using the specified
     * character set.  Returns null if the file could not be read.
     *
     */
    public static String readFileAsString(
         String path,
         Charset charset)
    {
        Verify.notNull("path", path);
        Verify.notNull("charset", charset);

        // Open the file
        final File file = new File(path);
        FileInputStream in;
        try
        {
            in = new FileInputStream(file);
        }
        catch(FileNotFoundException e)
        {
            Logger.wx(FileTools.class, "readFile", "file not found", "path", path, "exception", e.getMessage());
            return null;
        }
        
        // Read the file contents
        final int size = (int)file.length();
        // The array is sized from the file length before reading; if fewer bytes arrive before end
        // of stream, the remaining bytes stay zero and are decoded with the rest.
        final byte[] bytes = new byte[size];

        int copied = 0;
        try
        {
            while( copied < size )
            {
                int remaining = size - copied;
                int read;
                try
                {
                    // A single read may return fewer bytes than requested, so the loop advances by
                    // the count actually read until the array is full or end of stream.
                    read = in.read(bytes, copied, remaining);
                }
                catch(IOException e)
                {
                    Logger.wx(
                         FileTools.class,
                         "readFile",
                         "exception while copying bytes",
                         "path",
                         path,
                         "size",
                         size,
                         "copied",
                         copied,
                         "exception",
                         e.getMessage());

                    return null;
                }

                if( read == -1 )
                    break;

                copied += read;
            }
        }
        finally
        {
            closeStreamIfPossible(in);
        }
        
        return new String(bytes, charset);
    }

    /**
     * Returns the path itself if no file exists there; otherwise it appends "_0", "_1", and so on
     * before the extension until an unused name is found. A null path is returned as null.
     */
    public static String GetFileNameForSave(String path){
        String result = path;

        if(result != null){
            final String fileType = getExtension(path);
            // A dot counts only when it comes after the last slash, matching getExtension.
            final int separatorIndex = path.lastIndexOf(".") > path.lastIndexOf('/') ? path.lastIndexOf(".") : -1;
            String filePath = separatorIndex == -1 ? path : path.substring(0, separatorIndex);
            int iRetry = 0;
            File f = new File(path);
            if(f.exists()){
                do {
                    // E.g. if "/d/pic.png" and "/d/pic_0.png" both exist, the result is
                    // "/d/pic_1.png"; a path with no extension still gets a trailing dot, as in
                    // "/d/notes_0.".
                    result = filePath + "_" + iRetry + "." + fileType;
                    File f1 = new File(result);
                    if(f1.exists()) {
                        iRetry++;
                    } else {
                        break;
                    }

                }while(true);
            }
        }
        Logger.logCallerInfo("Name:" + result);
        return result;
    }

    /**
     * Copies byte for byte, creating any missing parent directories of the destination. Returns
     * true only after end of input is reached, and closes both streams on every path past opening
     * the input.
     */
    public static boolean copyFile(
         String sourcePath,
         String destinationPath,
         int bufferSize)
    {
        Verify.notNull("sourcePath", sourcePath);
        Verify.notNull("destinationPath", destinationPath);
        
        // Open the input file
        FileInputStream in;
        try
        {
            in = new FileInputStream(sourcePath);
        }
        catch(FileNotFoundException e)
        {
            Logger.wx(
                 FileTools.class,
                 "copyFile",
                 "source file not found",
                 "source",
                 sourcePath,
                 "destination",
                 destinationPath,
                 "bufferSize",
                 bufferSize,
                 "exception",
                 e.getMessage());
            
            return false;
        }
        
        // Open the output file
        FileOutputStream out;
        try
        {
        	File outFile = new File(destinationPath);
        	File parent = outFile.getParentFile();
        	if(parent != null)
        	{
        		parent.mkdirs();
        	}
            out = new FileOutputStream(destinationPath);
        }
        catch(FileNotFoundException e)
        {
            Logger.wx(
                 FileTools.class,
                 "copyFile",
                 "output file could not be opened",
                 "source",
                 sourcePath,
                 "destination",
                 destinationPath,
                 "bufferSize",
                 bufferSize,
                 "exception",
                 e.getMessage());
            
            // Only the input is open at this point, so only it is closed before returning.
            closeStreamIfPossible(in);
            return false;
        }

        boolean success = false;
        try
        {
            final int minBufferSize = 16 * SIZE_1K;
            final int maxBufferSize = 10 * SIZE_1M;
            // The buffer is clamped to 16K–10M, e.g. the SIZE_1M passed by getResizedImage gives a
            // 1M buffer, while 4K is raised to 16K.
            final int bufferSize1 = MathTools.clamp(bufferSize, minBufferSize, maxBufferSize);
            final byte buffer[] = new byte[bufferSize1];

            while( true )
            {
                int bytesRead = in.read(buffer, 0, bufferSize);
                if( bytesRead == -1 )
                {
                    success = true;
                    break;
                }

                out.write(buffer, 0, bytesRead);
            }
        }
        catch(IOException e)
        {
            Logger.wx(
                 FileTools.class,
                 "copyFile",
                 "exception while copying bytes",
                 "source",
                 sourcePath,
                 "destination",
                 destinationPath,
                 "bufferSize",
                 bufferSize,
                 "exception",
                 e.getMessage());
            
            return false;
        }
        finally
        {
            closeStreamIfPossible(in);
            closeStreamIfPossible(out);
        }

        return success;
    }
    
    /**
     * Deletes the file at the specified path.
     *
     */
    public static boolean deleteFile(
         String path)
    {
        Verify.notNull("path", path);

        final File file = new File(path);
        // File.delete returns false when the file is missing or is a non-empty directory.
        return file.delete();
    }
    
    /**
     * Deletes a tree without recursion, using the list as a stack. A directory is expanded once,
     * and when its entries have been removed it is back on top and, being in the expanded set, is
     * deleted. For A holding f: [A] becomes [A,f], then f is deleted, leaving [A], then A is
     * deleted. Returns false only when the path is not a directory, even if some deletions fail.
     */
    public static boolean deleteDirectoryRecursively(
            String path)
    {
        Verify.notNull("path", path);

        final File directory = new File(path);
        if( directory.isDirectory() == false )
        	return false;

    	// Initialize a list with the target directory to delete
        final LinkedList<File> contents = new LinkedList<File>();
        final HashSet<File> expanded = new HashSet<File>();
        contents.add(directory);

        // Iterate over all of the directories/files in the list until empty
        while( contents.isEmpty() == false )
        {
        	// Get the last directory/file in the list
        	final File file = contents.getLast();
        	
        	// If it is a directory
        	if( file.isDirectory() == true )
        	{
        		// Try and get all of the contents in the directory
            	final File[] subfiles = file.listFiles();
            	// If listFiles returns null, or the directory was already expanded, it is deleted if
            	// possible and removed; a file whose delete fails is removed from the list anyway.
            	if( subfiles == null || expanded.contains(file) )
            	{
            		file.delete();
            		contents.removeLast();
            	}
            	else
            	{
            		// If there are no contents, delete the now empty directory
            		if( subfiles.length == 0 )
            		{
                		file.delete();
                		contents.removeLast();
            		}
            		// If there are contents, add all files/directories to the list
            		else
            		{
                        expanded.add(file);
                        for( File f : subfiles )
                        {
                            contents.add(f);
                        }
            		}
            	}
        	}
    		// If it is a file, delete it
        	else
        	{
        		file.delete();
        		contents.removeLast();
        	}
        }
        
        return true;
    }
    
    // Recursively remove all file/folders in folder
    public static void deleteAllContentsInDirectory(File file)
    {
        // Removes everything inside the directory but keeps the directory itself; a null, missing
        // or non-directory argument does nothing.
        if( file != null )
        {
	    	if( file.exists() == true )
	    	{
		    	if( file.isDirectory() == true )
		    	{
		    		for( File f : file.listFiles() )
		    			deleteAll(f);
		    	}
	    	}
        }
    }
    
    // Recursively remove a file/folder
    public static void deleteAll(File file)
    {
        if( file != null )
        {
	    	// Children are deleted before their directory, since File.delete does not remove a
	    	// non-empty directory.
	    	if( file.exists() == true )
	    	{
		    	if( file.isDirectory() == true )
		    	{
		    		for( File f : file.listFiles() )
		    			deleteAll(f);
		    	}
		    	
		    	file.delete();
	    	}
        }
    }
    
    private static boolean closeStreamIfPossible(Closeable stream)
    {
    	Verify.notNull("stream", stream);
    	
        try
        {
            // Any exception from close is logged and turned into false; callers in this class
            // ignore the result.
            stream.close();
            return true;
        }
        catch(Exception e)
        {
            Logger.wx(
                 FileTools.class,
                 "closeStreamIfPossible",
                 "exception while closing stream",
                 "exception",
                 e.getMessage());
            
            return false;
        }
    }

    public static boolean isInstalledApplication(String packageName)
    {
        PackageManager pm = App.getInstance().getPackageManager();
        try
        {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which is the only case that returns false.
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.dx(FileTools.class, "isInstalledApplication is not install [" + packageName + "]");
            return false;
        }

        return true;
    }
}
