/*
 * Collects static helpers for an office document layer: sorting files by extension, splitting
 * names into base name and extension, writing bitmaps to numbered PNG files in a temporary folder
 * under Constants.BASE_PATH, deleting that folder, and extracting zip archives. Sorting calls
 * getExtension, which relies on indexOfExtension and indexOfLastSeparator, so a dot that appears
 * only in a directory part never counts as an extension. The image writers share TEMPORARY_DIR:
 * getImageIndexing creates the folder if it is absent and takes the next file number from its
 * entry count, and removeTemporaryImageFileFolder deletes the folder with all its contents. Apart
 * from isAccessableFile, every member is static, and the class holds no mutable state.
 */
package com.lordedor.office.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.lordedor.office.service.HOfficeService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonUtils {
	
	private static final String PREFIX_NAME = "image";
	private static final char WINDOWS_SEPARATOR = '\\';
	private static final char UNIX_SEPARATOR = '/';
	private static final String TAG = "CommonUtils";
	public static final char EXTENSION_SEPARATOR = '.';
	/**
	 * Built once at class load from BASE_PATH and ending in a slash. It is both the folder that
	 * image files are written into and the folder that removeTemporaryImageFileFolder deletes.
	 */
	private static final String TEMPORARY_DIR = new StringBuilder()
	.append(Constants.BASE_PATH).append("/")
	.append("tmp").append("/").toString();
	
	/**
	 * getApplicationInfo throws NameNotFoundException when no package with that name is installed,
	 * so reaching the next line means the package exists. The flag 0 asks for no extra metadata.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		boolean ret = false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			ret = true;
		}
		catch(PackageManager.NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Opens the path read-only and closes it at once. Any failure to open or close, including a
	 * missing file, yields false.
	 */
	public boolean isAccessableFile(String file) {
	     boolean retValue = false;
         try {
                 RandomAccessFile rf = new RandomAccessFile(file,"r");
                 rf.close();
                 retValue = true;
         } catch(FileNotFoundException  e) {
        	 return false; 
         } catch(IOException e) {
        	 return false;
         }
         return retValue;
	}
	
	/**
	 * 실제 문서 타입을 확인한다. (셀 문서인지, 쇼문서인지, 워드문서인지 등)
	 * 
	 * @param filename document file name.
	 * @return Document type.
	 */
	public static int getDocumentType(String filename) {
		int retDocType = Constants.DOC_TYPE_UNKNOWN;
		
		// getExtension returns null only for a null name. A name with no extension gives an empty
		// string, which matches no branch and leaves DOC_TYPE_UNKNOWN. Matching ignores case, so
		// "Report.PPTX" counts as a show document.
		String extention = getExtension(filename);
		if (extention == null) {
			Log.e(TAG, "filenam = " + filename + " extention is null");
		} else if (extention.equalsIgnoreCase("ppt")
				|| extention.equalsIgnoreCase("pptx")
				|| extention.equalsIgnoreCase("show")
				|| extention.equalsIgnoreCase("potx")
				|| extention.equalsIgnoreCase("thmx")
				|| extention.equalsIgnoreCase("hsdt")
				|| extention.equalsIgnoreCase("htheme")) {
			retDocType = Constants.DOC_TYPE_SHOW;
		} else if (extention.equalsIgnoreCase("xls")
				|| extention.equalsIgnoreCase("xlsx")
				|| extention.equalsIgnoreCase("xlsb")
				|| extention.equalsIgnoreCase("cell")
				|| extention.equalsIgnoreCase("csv")
				|| extention.equalsIgnoreCase("xlt")
				|| extention.equalsIgnoreCase("hcdt")
				|| extention.equalsIgnoreCase("prn")
				|| extention.equalsIgnoreCase("tsv")
				|| extention.equalsIgnoreCase("xlsm")
				|| extention.equalsIgnoreCase("xltm")
				|| extention.equalsIgnoreCase("xltx")) {
			retDocType = Constants.DOC_TYPE_CELL;
		} else if (extention.equalsIgnoreCase("doc")
				|| extention.equalsIgnoreCase("docx")
				|| extention.equalsIgnoreCase("txt")
				|| extention.equalsIgnoreCase("TXT")
				|| extention.equalsIgnoreCase("rtf")
				|| extention.equalsIgnoreCase("dot")
				|| extention.equalsIgnoreCase("dotx")
				|| extention.equalsIgnoreCase("hwdt")) {
			retDocType = Constants.DOC_TYPE_WRITE;
		} else if ( extention.equalsIgnoreCase("hwp")
				|| extention.equalsIgnoreCase("hwt")
				|| extention.equalsIgnoreCase("hml")
				|| extention.equalsIgnoreCase("hwpx")
				|| extention.equalsIgnoreCase("bak")) {
			retDocType = Constants.DOC_TYPE_HWP;
		} else if (extention.equalsIgnoreCase("pdf")) {
			retDocType = Constants.DOC_TYPE_PDF;
		}
		return retDocType;
	}
	
	/**
	 * Uses the same extension groups as getDocumentType but returns a separate bit for each type:
	 * 0x0001 cell, 0x0002 show, 0x0004 write, 0x0008 hwp and 0x0010 pdf. A null name gives 0, and
	 * an unmatched or empty extension gives -1.
	 */
	public static int getExDocumentType(String filename) {
		int retDocType = -1;
		
		String extention = getExtension(filename);
		if(extention == null) {
			Log.e(TAG, "filenam = " + filename + " extention is null");
			retDocType = 0;
		} else if (extention.equalsIgnoreCase("ppt")
				|| extention.equalsIgnoreCase("pptx")
				|| extention.equalsIgnoreCase("show")
				|| extention.equalsIgnoreCase("potx")
				|| extention.equalsIgnoreCase("thmx")
				|| extention.equalsIgnoreCase("hsdt")
				|| extention.equalsIgnoreCase("htheme")) {
			retDocType = 0x0002;
		} else if (extention.equalsIgnoreCase("xls")
				|| extention.equalsIgnoreCase("xlsx")
				|| extention.equalsIgnoreCase("xlsb")
				|| extention.equalsIgnoreCase("cell")
				|| extention.equalsIgnoreCase("csv")
				|| extention.equalsIgnoreCase("xlt")
				|| extention.equalsIgnoreCase("hcdt")
				|| extention.equalsIgnoreCase("prn")
				|| extention.equalsIgnoreCase("tsv")
				|| extention.equalsIgnoreCase("xlsm")
				|| extention.equalsIgnoreCase("xltm")
				|| extention.equalsIgnoreCase("xltx")) {
        	retDocType = 0x0001;
		} else if (extention.equalsIgnoreCase("doc")
				|| extention.equalsIgnoreCase("docx")
				|| extention.equalsIgnoreCase("txt")
				|| extention.equalsIgnoreCase("TXT")
				|| extention.equalsIgnoreCase("rtf")
				|| extention.equalsIgnoreCase("dot")
				|| extention.equalsIgnoreCase("dotx")
				|| extention.equalsIgnoreCase("hwdt")) {
			retDocType = 0x0004;
		} else if ( extention.equalsIgnoreCase("hwp")
				|| extention.equalsIgnoreCase("hwt")
				|| extention.equalsIgnoreCase("hml")
				|| extention.equalsIgnoreCase("hwpx")
				|| extention.equalsIgnoreCase("bak")) {
			retDocType = 0x0008;
		} else if (extention.equalsIgnoreCase("pdf")) {
			retDocType = 0x0010;
		}
		return retDocType;
	}
	
	/**
	 * Returns the text after the extension dot, an empty string when there is no extension, and
	 * null for a null name. For example, "docs/a.tar.gz" gives "gz" and "my.dir/readme" gives "".
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int index = indexOfExtension(filename);
		if (index == -1) {
			return "";
		} else {
			return filename.substring(index + 1); 
		}
	}
	
	/**
	 * Cuts at the same dot as getExtension and keeps any directory part, so "docs/a.tar.gz" gives
	 * "docs/a.tar". A name without an extension comes back unchanged.
	 */
	public static String getPureFileName(String filename) {
		String pureFileName = null;
		if (filename == null) {
			return pureFileName;
		}
		pureFileName = filename;
		int index = indexOfExtension(filename);
		if (index != -1) {
			pureFileName = pureFileName.substring(0, index);
		}
		return pureFileName;
	}

	/**
	 * A dot counts only if it lies after the last slash or backslash. For "my.dir/readme" the dot
	 * is at 2 and the separator at 6, so -1 is returned. A trailing dot, as in "a.", gives index 1
	 * and therefore an empty extension.
	 */
	public static int indexOfExtension(String filename) {
		if (filename == null) {
			return -1;
		}
		int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
		int lastSeparator = indexOfLastSeparator(filename);
		return lastSeparator > extensionPos ? -1 : extensionPos;
	}

	/**
	 * Both separator styles are checked, so Windows and Unix paths split the same way. A result of
	 * -1 means the name has no directory part.
	 */
	public static int indexOfLastSeparator(String filename) {
		if (filename == null) {
			return -1;
		}
		int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
		int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
		return Math.max(lastUnixPos, lastWindowsPos);
	}
	
	public static String makeTemporaryImageFile(Bitmap bmp) {
		// The index is the number of entries already in the folder, so with three files present
		// the new file is image3.png.
		int imageIndex = getImageIndexing(TEMPORARY_DIR);
		String fileName = PREFIX_NAME + imageIndex + ".png";
		File file = new File(TEMPORARY_DIR, fileName);
		
		OutputStream outputStream = null;
		try {
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return null;
			}
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * Returns null when no decryptor is given or when decryption yields no bitmap. Otherwise the
	 * decrypted bitmap is written through the single-argument overload and then recycled here, so
	 * only the file path outlives the call.
	 */
	public static String makeTemporaryImageFile(String path, int width, int height, HOfficeService.ResourceEnCrypt mRec) {
		if (mRec == null) {
			return null;
		}
		
		Bitmap bmp = null;
		bmp = mRec.deCrypt(path, width, height);
		if (bmp == null) {
			return null;
		}
		
		String tmpImageFilePath = null;
		tmpImageFilePath = makeTemporaryImageFile(bmp);
		
		if(bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		return tmpImageFilePath;
	}

	/**
	 * Removes TEMPORARY_DIR together with every image file in it. The next getImageIndexing call
	 * recreates the folder, so numbering starts again at 0.
	 */
	public static boolean removeTemporaryImageFileFolder() {
		boolean ret = false;
		File tmpImageFileFolder = new File(TEMPORARY_DIR);
		ret = deleteDirectory(tmpImageFileFolder);
		return ret;
	}
	
	/**
	 * Recurses depth first because File.delete removes only empty directories. The results for
	 * children are ignored, so the returned value only says whether the given path itself was
	 * deleted.
	 */
	public static boolean deleteDirectory(File path) {
        if(path.exists()) {
              File[] files = path.listFiles();
              // listFiles returns null when the path is not a directory or cannot be read, and in
              // that case true is returned without deleting the path.
              if (files == null) {
                  return true;
              }
              for(File nFile : files) {
                    if(nFile.isDirectory()) {
                          deleteDirectory(nFile);
                    } else {
                    	nFile.delete();
                    }
              }
        }
        return( path.delete());
	}

	/**
	 * Returns the number of entries in the folder. It returns 0 when the folder is missing,
	 * creating it along the way, or when the folder cannot be listed.
	 */
	public static int getImageIndexing(String dirName) {
		File f = new File(dirName);
		File[] fileList;
	
		if(!f.exists()) {
			if(!f.mkdirs()) {
				return 0;
			} else {
				return 0;
			}
		} else {
			fileList = f.listFiles();
			if (fileList == null) {
				return 0;
			}
			return fileList.length;
		}
	}
	
	private static void makeNomediaFile(String dirName) {
		File noMediaFile = new File (dirName , ".nomedia");
		noMediaFile.mkdirs();
	}

	/**
	 * Extracts every entry under folderName, copying each file in 4096-byte chunks, and returns
	 * folderName, or null when reading or writing fails. The caller's stream is wrapped and closed
	 * here.
	 */
	public static String unzip(FileInputStream fisFile, String folderName) {
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(
					new BufferedInputStream(fisFile));
			ZipEntry zipEntry = null;
			String buildFileName = "";
			// The canonical base ends in a separator so that a sibling folder such as "out2" does
			// not pass the prefix test meant for "out".
			String basePath = new File(folderName + File.separator).getCanonicalPath() + File.separator;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				buildFileName = folderName + File.separator + zipEntry.getName();

				File rf = new File(buildFileName);
				// skip entries that would be written outside the target folder
				if (!rf.getCanonicalPath().startsWith(basePath)) {
					continue;
				}
				// Existing files are removed so that each entry replaces what is on disk. A
				// non-empty directory stays, because delete fails on it, and its contents are
				// merged with the archive's.
				if (rf.exists()) {
					rf.delete();
				}

				if (zipEntry.isDirectory()) {
					File file = new File(buildFileName);
					file.mkdirs();
				} else {
					File file = new File(buildFileName);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					byte data[] = new byte[4096];
					int count;
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream dest = new BufferedOutputStream(
							fos, 4096);
					try {
						// The read stops at the end of the current entry rather than the end of
						// the archive, so each output file receives exactly one entry's bytes.
						while ((count = zipInputStream.read(data, 0, 4096)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					} finally {
						dest.close();
					}
				}
			}
			zipInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Handles the error paths; on success the stream was already closed above.
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return folderName;
	}

	/**
	 * Opens the archive by path and passes it to the stream overload. Returns null when the file
	 * cannot be opened.
	 */
	public static String unzip(String zipFilePath, String folderName) {
		try {
			return unzip(new FileInputStream(zipFilePath), folderName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
