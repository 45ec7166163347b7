/*
 * Writes an Android Bitmap to a PNG or JPEG file, either at an exact image path or under a
 * generated name inside a directory, and returns the written file's absolute path or null. The
 * three public generate methods share one flow. They create the needed directories, use
 * isImageFileString to choose between a file and a directory target, hand the bitmap to a private
 * makeImageFile overload, and recycle the bitmap afterwards. When a ResourceEnCrypt handler is
 * given, writing is delegated to it. The extension helpers at the end take the text after the last
 * '.' that follows the last '/' or '\\'.
 */
package com.lordedor.office.common;

import android.graphics.Bitmap;

import com.lordedor.office.service.HOfficeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil
{
    private static final char UNIX_SEPARATOR = '/';
    private static final String IMAGE_FILE_PREFIX = "image";
    private static final String IMAGE_FILE_JPG_EXTENTION = ".jpeg";
    private static final String IMAGE_FILE_PNG_EXTENTION = ".png";

    private static final String TAG = "ImageUtil";
    
    /**
     * Writes the bitmap as PNG with no encryption handler; returns null for a null bitmap or a
     * failed write.
     */
    public static String generateBitmapToPNGFile(Bitmap memoryImage, String savePath, int imageNum)
    {
        String filepath = null;
        
        if( memoryImage == null )
            return filepath;
        
        File dst = new File(savePath);
        // A path that is an existing directory or ends in '/' is a target directory and is created
        // itself; any other path is taken as a file whose parent directory is created. mkdirs is
        // skipped only when the parent exists as something other than a directory.
        if( dst.isDirectory() || savePath.endsWith("/") )
            dst.mkdirs();
        else
        {
            if( dst.getParentFile().isDirectory() || !dst.getParentFile().exists() )
                dst.getParentFile().mkdirs();
        }
            
        try
        {
            // An existing file, or a name with an image extension, is written in place even if it
            // does not exist yet. Otherwise the image goes into the directory under a generated
            // name: imageNum 7 with "/sdcard/out/" gives "/sdcard/out/image07.png".
            if( dst.isFile() || isImageFileString(savePath) )
                return makeImageFile(dst, memoryImage);
            else
            {
                File pageToPng = new File(savePath, makeFileNameTempTemplate(imageNum, 0));
                return makeImageFile(pageToPng, memoryImage);
            }
        }
        finally
        {
            // The bitmap is recycled on every path through the try block, including exceptions, so
            // the caller must not draw or reuse it after this call.
            memoryImage.recycle();
        }
    }
    
    /**
     * Same flow as the PNG overload, but mResourceType picks the format: 0 writes PNG, any other
     * value writes JPEG, both in the generated file name and in the compression.
     */
    public static String generateBitmapToImgFile(Bitmap memoryImage, String savePath, int imageNum, HOfficeService.ResourceEnCrypt mResourceEnCrypt, int mResourceType)
    {
        String filepath = null;

        if (memoryImage == null)
            return filepath;

        File dst = new File(savePath);
        if (dst.isDirectory() || savePath.endsWith("/"))
            dst.mkdirs();
        else
        {
            if (dst.getParentFile().isDirectory() || !dst.getParentFile().exists())
                dst.getParentFile().mkdirs();
        }

        try
        {
            if (dst.isFile() || isImageFileString(savePath))
                return makeImageFile(dst, memoryImage, mResourceEnCrypt, mResourceType);
            else
            {
                File pageToPng = new File(savePath, makeFileNameTempTemplate(imageNum, mResourceType));
                return makeImageFile(pageToPng, memoryImage, mResourceEnCrypt, mResourceType);
            }
        }
        finally
        {
            memoryImage.recycle();
        }
    }
    
    /**
     * PNG variant that still goes through the encryption-aware makeImageFile, always passing type
     * 0.
     */
    public static String generateBitmapToPNGFile(Bitmap memoryImage, String savePath, int imageNum, HOfficeService.ResourceEnCrypt mResourceEnCrypt)
    {
        String filepath = null;

        if (memoryImage == null)
            return filepath;

        File dst = new File(savePath);
        if (dst.isDirectory() || savePath.endsWith("/"))
            dst.mkdirs();
        else
        {
            if (dst.getParentFile().isDirectory() || !dst.getParentFile().exists())
                dst.getParentFile().mkdirs();
        }

        try
        {
            if (dst.isFile() || isImageFileString(savePath))
                return makeImageFile(dst, memoryImage, mResourceEnCrypt, 0);
            else
            {
                File pageToPng = new File(savePath, makeFileNameTempTemplate(imageNum, 0));
                return makeImageFile(pageToPng, memoryImage, mResourceEnCrypt, 0);
            }
        }
        finally
        {
            memoryImage.recycle();
        }
    }
    
    /**
     * Builds image<number><ext> with the number zero-padded to at least two digits: (3, 0) gives
     * "image03.png", (3, 1) gives "image03.jpeg", and (123, 0) gives "image123.png".
     */
    private static String makeFileNameTempTemplate(int number, int mResourceType)
    {
        String temp = null;
        if( mResourceType == 0 )
            temp = String.format("%s%02d%s", IMAGE_FILE_PREFIX, number, IMAGE_FILE_PNG_EXTENTION);
        else
            temp = String.format("%s%02d%s", IMAGE_FILE_PREFIX, number, IMAGE_FILE_JPG_EXTENTION);
        return temp;
    }

    private static String makeImageFile(File dst, Bitmap memoryImage)
    {
        FileOutputStream fos = null;
        boolean written = false;
        try
        {
            // createNewFile does nothing when the file already exists; the FileOutputStream then
            // truncates it, so an old image at that path is overwritten.
            dst.createNewFile();
            fos = new FileOutputStream(dst);
            // PNG is lossless and ignores the quality value of 80; compress returns false when
            // encoding fails, which leaves written false.
            written = memoryImage.compress(Bitmap.CompressFormat.PNG, 80, fos);
        }
        catch( Exception e )
        {
            // Exceptions are printed and not rethrown, so the caller only sees the null result.
            e.printStackTrace();
        }
        finally
        {
            // the path is reported only when the image was written and the stream could be closed
            try
            {
                if (fos != null)
                {
                    fos.close();
                    // A failed compress does not reach this return, so a non-null result means
                    // the image was written and the stream closed.
                    if (written)
                        return dst.getAbsolutePath();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when the file could not be opened or written, or closing it failed.
        return null;
    }

    private static String makeImageFile(File dst, Bitmap memoryImage, HOfficeService.ResourceEnCrypt mResourceEnCrypt, int mResourceType)
    {
        // Type 0 selects PNG and anything else JPEG, matching the extension that
        // makeFileNameTempTemplate chose for the same type.
        Bitmap.CompressFormat type = (mResourceType == 0) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // insert enCrypt handler
        if (mResourceEnCrypt != null)
        {
            // With a handler, this method neither creates nor writes the file. The handler's
            // return value is passed back as the path, and the calling generate method still
            // recycles the bitmap afterwards.
            return mResourceEnCrypt.enCrypt(memoryImage, dst.getAbsolutePath());
        }

        FileOutputStream fos = null;
        boolean written = false;
        try
        {
            dst.createNewFile();
            fos = new FileOutputStream(dst);
            // Quality 80 takes effect only for JPEG.
            written = memoryImage.compress(type, 80, fos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // the path is reported only when the image was written and the stream could be closed
            try
            {
                if (fos != null)
                {
                    fos.close();
                    if (written)
                        return dst.getAbsolutePath();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches png, jpg, jpeg and bmp in any letter case; a name with no extension yields "" and
     * returns false.
     */
    public static boolean isImageFileString(String inFile)
    {
        String fileExtension = getExtension(inFile);
        return ( fileExtension.equalsIgnoreCase("png") 
                || fileExtension.equalsIgnoreCase("jpg")
                || fileExtension.equalsIgnoreCase("jpeg")
                || fileExtension.equalsIgnoreCase("bmp")
               );
    }
    
    private static final char EXTENSION_SEPARATOR = '.';
    
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * get file extension
     * @param filename file name
     * @return file extension
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        // "report.final.png" yields "png" because only the last dot counts, and "name." yields "".
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }

    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a directory name: "/a.b/c" has its dot at 2
        // and its separator at 4, so -1 is returned.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // Both separator styles are checked, so '/' and '\\' paths are handled alike; the result
        // is -1 when neither occurs.
        return Math.max(lastUnixPos, lastWindowsPos);
    }
}
