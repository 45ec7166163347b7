/*
 * Routes document calls to one of five Converter objects, which are kept in a fixed array at
 * indices 0 to 4. initialize turns a bit mask into the list of needed indices and starts those
 * converters. Each converter reports back through one shared callback, which records 1 or 0 in
 * convert_state; once no needed index is still -1, the caller's callback runs with type 5. Reading
 * calls use the converter picked from the opened file's path (mDocumentType), while new-document,
 * insert and save calls use mSaveDocType. A converter is only used after it has reported success,
 * and most calls reset and then set a static last-error code, with -5 meaning no usable converter
 * or a failed result.
 */
package com.lordedor.office.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import com.lordedor.office.hcell.HclConverter;
import com.lordedor.office.hpdf.PdfConverter;
import com.lordedor.office.hshow.HslConverter;
import com.lordedor.office.hwp.HwpConverter;
import com.lordedor.office.hwrite.HwlConverter;
import com.lordedor.office.service.HOfficeService;
import com.lordedor.office.service.common.HyperLinkInfo;

import java.util.ArrayList;
import java.util.List;

public class ConverterManager {

    // Tag
    private static final String TAG = "ConverterManager";
    /**
     * Static, so the code is shared by every ConverterManager instance; 0 means no error, -2
     * failed initialization, -5 a failed call.
     */
    private static int mLastError = 0;
    /**
     * Index of the converter used for creating, editing and saving; it starts at 4 and newDocument
     * changes it.
     */
    private int mSaveDocType = 4;
    /**
     * Stays -1 until openDocument runs, and getConverter returns null while it is -1.
     */
    private int mDocumentType = -1;
    /**
     * Init state per converter index: -1 still pending, 0 failed, 1 ready; positions match
     * mConverter.
     */
    private int[] convert_state = {-1, -1, -1, -1, -1};
    private Converter[] mConverter = new Converter[5];
    /**
     * Rebuilt from the type mask on every initialize call and read by check_state, unInitialize
     * and finish.
     */
    private List<Integer> mNeedsConverter = null;
    private RpcBase.IServiceInitializeCallback mInitializeCallback;

    /**
     * Handed to all five converters; type is used directly as an index into convert_state, so it
     * must be 0 to 4.
     */
    private RpcBase.IServiceInitializeCallback mIServiceInitializeCallback = new RpcBase.IServiceInitializeCallback() {
        @Override
        public void run(int type, boolean isSucess) {
            // check_state runs after every report, so the outer callback fires once the last
            // needed converter has answered, whether it succeeded or failed.
            convert_state[type] = (isSucess) ? 1 : 0;
            check_state();
        }
    };
    /**
     * Kept from newDocument so encrypted images can be turned into temporary files at the new
     * document's size.
     */
    private int mNewDocumentWidth = 0;
    private int mNewDocumentHeight = 0;

    public ConverterManager(Context context, RpcBase.IServiceInitializeCallback callback) {
        mInitializeCallback = callback;

        // These assignments fix the index mapping that type masks, mDocumentType and mSaveDocType
        // all rely on.
        mConverter[0] = new HclConverter(context, mIServiceInitializeCallback);
        mConverter[1] = new HslConverter(context, mIServiceInitializeCallback);
        mConverter[2] = new HwlConverter(context, mIServiceInitializeCallback);
        mConverter[3] = new HwpConverter(context, mIServiceInitializeCallback);
        mConverter[4] = new PdfConverter(context, mIServiceInitializeCallback);

        mNeedsConverter = new ArrayList<Integer>();
    }

    /**
     * Get converter type viewer list which is needed.
     *
     * @return converter type list
     */
    public List<Integer> getNeedsViewerList() { return mNeedsConverter; }

    /**
     * Returns false only when some needed converter fails to initialize and also reports it is not
     * installed; a failure on an installed converter still counts as success. An empty mask never
     * starts anything and reports (5, false) to the caller at once.
     */
    public boolean initialize(int type) {
        boolean retVal = true;

        generateNeedsService(type);
        if(mNeedsConverter != null && mNeedsConverter.size() > 0) {
            for (int i = 0; i < mNeedsConverter.size(); i++) {
                Converter converter = mConverter[mNeedsConverter.get(i)];
                if (converter != null) {
                    boolean ret = converter.initialize();
                    if(!ret) {
                        if(converter.isInstalled() == false)
                            retVal = false;
                    }
                }
            }
        } else {
            if(mInitializeCallback != null)
                mInitializeCallback.run(5, false);
        }

        // The result is also kept as the last error: 0 on success, -2 on failure.
        mLastError = (retVal) ? 0 : -2;

        return retVal;
    }

    /**
     * Same flow as initialize(int), but passes isThumbnail on to each needed converter.
     */
    public boolean initialize(int type, boolean isThumbnail) {
        boolean retVal = true;

        generateNeedsService(type);
        if(mNeedsConverter != null && mNeedsConverter.size() > 0) {
            for (int i = 0; i < mNeedsConverter.size(); i++) {
                Converter converter = mConverter[mNeedsConverter.get(i)];
                if (converter != null) {
                    boolean ret = converter.initialize(isThumbnail);
                    if(!ret) {
                        if(converter.isInstalled() == false)
                            retVal = false;
                    }
                }
            }
        } else {
            if(mInitializeCallback != null)
                mInitializeCallback.run(5, false);
        }

        mLastError = (retVal) ? 0 : -2;

        return retVal;
    }

    /**
     * Set converter type list which is needed by viewer type.
     * Each bit of the viewer type selects the converter at the same index in mConverter.
     *
     * @param type viewer type
     */
    private void generateNeedsService(int type) {
        if(mNeedsConverter == null) {
            mNeedsConverter = new ArrayList<Integer>();
        }
        mNeedsConverter.clear();

        // 31 sets all five bits, so it gives the same list as the bit checks below. For example,
        // type 5 (binary 101) selects indices 0 and 2.
        if(type == 31) {
            mNeedsConverter.add(0);
            mNeedsConverter.add(1);
            mNeedsConverter.add(2);
            mNeedsConverter.add(3);
            mNeedsConverter.add(4);
        } else {
            if((type&1) == 1)
                mNeedsConverter.add(0);
            if((type&2) == 2)
                mNeedsConverter.add(1);
            if((type&4) == 4)
                mNeedsConverter.add(2);
            if((type&8) == 8)
                mNeedsConverter.add(3);
            if((type&0x10) == 16)
                mNeedsConverter.add(4);
        }
    }

    /**
     * Sets the listener on all five converters, not only the ones that are needed.
     */
    public void setHOfficeListener(HOfficeService.HOfficeListener listener) {  
        for(Converter convert : mConverter) {
            if(convert != null)
                convert.setHOfficeListener(listener);
        }
    }

    public void setHOfficeListener(HOfficeService.HOfficeListener listener, HOfficeService.ResourceEnCrypt crypt_callback) {
        for(Converter convert : mConverter) {
            if(convert != null)
                convert.setHOfficeListener(listener, crypt_callback);
        }
    }

    /**
     * With an empty needs list, isReady stays true, so any report counts as ready.
     */
    protected void check_state() {
        boolean isReady = true;

        if(mNeedsConverter != null && mNeedsConverter.size() > 0) {
            for (int i = 0; i < mNeedsConverter.size(); i++) {
                if (convert_state[mNeedsConverter.get(i)] == -1) {
                    isReady = false;
                    break;
                }
            }
        }

        if (isReady && mInitializeCallback != null) {
            mInitializeCallback.run(5, isReady);
        }
    }

    /**
     * After this, getConverter and getSaveConverter return null until the converters report again.
     */
    protected void reset_state() {
        for(int i=0; i<convert_state.length; i++)
            convert_state[i] = -1;
    }

    /**
     * Only the converters from the last initialize are uninitialized, but the state of every index
     * is cleared.
     */
    public void unInitialize() {
        if(mNeedsConverter != null && mNeedsConverter.size() > 0) {
            for (int i = 0; i < mNeedsConverter.size(); i++) {
                Converter converter = mConverter[mNeedsConverter.get(i)];
                if (converter != null) {
                    converter.unInitialize();
                }
            }
        }

        reset_state();
    }

    /**
     * Get an error value of the last of document core function.
     *
     * @return error's value
     */
    public int getLastError() {
        return mLastError;
    }

    public void setLastError(int err) {
        mLastError = err;
    }

    /**
     * Reset last error value.
     */
    private void resetLastError() {
        mLastError = 0;
    }

    /**
     * Needs both an opened document type and a successful init report for that index.
     */
    private Converter getConverter() {
        if(mDocumentType != -1 && convert_state[mDocumentType] == 1)
            return mConverter[mDocumentType];

        return null;
    }

    private Converter getSaveConverter() {
        // mSaveDocType is only ever set to 1 or 4, so the check against -1 cannot fail here.
        if(mSaveDocType != -1 && convert_state[mSaveDocType] == 1)
            return mConverter[mSaveDocType];

        return null;
    }

    // file open
    public boolean openDocument(String filePath, float zoomRatio, int width, int height) {
        // mDocumentType is overwritten before the lookup, even when the open then fails.
        mDocumentType = CommonUtils.getDocumentType(filePath);
        Converter converter = getConverter();
        if (converter != null) {
            // The converter's return code becomes the last error; any non-negative value counts as
            // success.
            mLastError = converter.openDocument(filePath, zoomRatio, width, height);
        } else {
            setLastError(-5);
        }

        return mLastError >= 0;
    }

    public boolean openDocument(String filePath, float zoomRatio, int width, int height, String password) {
        mDocumentType = CommonUtils.getDocumentType(filePath);
        Converter converter = getConverter();
        if (converter != null) {
            mLastError = converter.openDocument(filePath, zoomRatio, width, height, password);
        } else {
            setLastError(-5);
        }

        return mLastError >= 0;
    }

    /**
     * mDocumentType is not cleared, so later reading calls still go to the same converter.
     */
    public void closeDocument() {
        Converter converter = getConverter();
        if (converter != null) {
            converter.closeDocument();
        }
    }

    public int getTotalPageNum() {
        resetLastError();
        int ret = -1;
        Converter converter = getConverter();
        if (converter != null) {
            ret = converter.getTotalPageNum();
        }
        // The page count itself is stored as the last error, so a successful call leaves a
        // positive value there; -1 means no converter.
        mLastError = ret;
        return ret;
    }

    /**
     * Always returns false and changes nothing.
     */
    public boolean setTotalPageNum(int totalPage) { return false; }

    public Bitmap getPageBitmap(int width, int height, int page) {
        resetLastError();
        Bitmap bit = null;
        Converter converter = getConverter();
        if (converter != null) {
            bit = converter.getPageBitmap(width, height, page);
        }
        if (bit == null) {
            setLastError(-5);
        }
        return bit;
    }

    /**
     * Type 2 selects converter index 1; any other type selects index 4.
     */
    public boolean newDocument(int type, int width, int height) {
        resetLastError();
        boolean ret = false;
        mNewDocumentWidth = width;
        mNewDocumentHeight = height;

        if(type == 2) {
            mSaveDocType = 1;
        } else {
            mSaveDocType = 4;
        }

        Converter converter = getSaveConverter();
        if (converter != null) {
            ret = converter.newDocument(width, height);
        }

        if (!ret) {
            setLastError(-5);
        }

        return ret;
    }

    public int insertImage(int page, String imagePath, Bitmap bmp) {
        resetLastError();
        int ret = -1;
        // Needs either a non-empty path or a bitmap; otherwise it returns -1 with error -5.
        if (((imagePath != null) && (imagePath.length() != 0)) || (bmp != null)) {
            Converter converter = getSaveConverter();
            // For save type 1, a bitmap is first written to a temporary file and that path is
            // passed on without the bitmap. If the temporary file can't be made, the bitmap is
            // passed directly.
            if (mSaveDocType == 1) {
                if (bmp != null) {
                    String tmpPath = CommonUtils.makeTemporaryImageFile(bmp);
                    if (tmpPath != null) {
                        if (converter != null)
                            ret = converter.insertImage(page, tmpPath, null);
                    } else {
                        if (converter != null)
                            ret = converter.insertImage(page, imagePath, bmp);
                    }
                } else {
                    if ((imagePath != null) && (converter != null))
                        ret = converter.insertImage(page, imagePath, bmp);
                }
            } else {
                // For other save types, the converter's result is returned as it is and the last
                // error stays 0 from the earlier reset.
                if (converter != null) {
                    ret = converter.insertImage(page, imagePath, bmp);
                    return ret;
                }
            }
            if (ret < 0) {
                setLastError(-5);
            }
        } else {
            setLastError(-5);
        }
        return ret;
    }

    /**
     * Works like insertImage above, except that when encrypt is true and the converter has an
     * mResourceEnCrypt callback, the image path is first run through
     * CommonUtils.makeTemporaryImageFile with the new document size and that callback. The
     * resulting temporary path is what gets inserted.
     */
    public int insertImage(int page, String imagePath, Bitmap bmp, boolean encrypt) {
        int ret = -1;
        resetLastError();
        if (((imagePath != null) && (imagePath.length() != 0)) || (bmp != null)) {
            Converter converter = getSaveConverter();
            if (mSaveDocType == 1) {
                if (bmp != null) {
                    String tmpPath = CommonUtils.makeTemporaryImageFile(bmp);
                    if (tmpPath != null) {
                        if (converter != null)
                            ret = converter.insertImage(page, tmpPath, null);
                    } else {
                        if (converter != null)
                            ret = converter.insertImage(page, imagePath, bmp);
                    }
                } else {
                    if ((imagePath != null) && (converter != null)) {
                        if((converter.mResourceEnCrypt == null) || !encrypt) {
                            ret = converter.insertImage(page, imagePath, bmp);
                        } else {
                            String decrypt_path = CommonUtils.makeTemporaryImageFile(imagePath, mNewDocumentWidth, mNewDocumentHeight, converter.mResourceEnCrypt);
                            ret = converter.insertImage(page, decrypt_path, bmp);
                        }
                    }
                }
            } else {
                if (converter != null) {
                    // When both are given, the path is used and the bitmap is only passed along
                    // with it.
                    if(imagePath != null) {
                        if((converter.mResourceEnCrypt == null) || !encrypt) {
                            ret = converter.insertImage(page, imagePath, bmp);
                        } else {
                            String decrypt_path = CommonUtils.makeTemporaryImageFile(imagePath, mNewDocumentWidth, mNewDocumentHeight, converter.mResourceEnCrypt);
                            ret = converter.insertImage(page, decrypt_path, bmp);
                        }
                    } else if(bmp != null)
                        ret = converter.insertImage(page, imagePath, bmp);

                    if (ret < 0) {
                        setLastError(-5);
                    }
                    return ret;
                }
            }
            if (ret < 0) {
                setLastError(-5);
            }
        } else {
            // ret is still -1 here, so a missing path and bitmap always sets -5.
            if (ret < 0) {
                setLastError(-5);
            }
        }
        return ret;
    }

    /**
     * Goes to the save-side converter, not the one for the opened document.
     */
    public int insertHyperLinkInfo(int callpageNum, int pageNum, int linkType, String target, Rect bounds) {
        int ret = -1;
        resetLastError();
        Converter converter = getSaveConverter();
        if (converter != null) {
            ret = converter.insertHyperLinkInfo(callpageNum, pageNum, linkType, target, bounds);
        }
        if (ret < 0) {
            setLastError(-5);
        }
        return ret;
    }

    public int insertPageAfter(int pageAfter) {
        int ret = -1;
        resetLastError();
        Converter converter = getSaveConverter();
        if (converter != null) {
            ret = converter.insertPageAfter(pageAfter);
        }
        if (ret < 0) {
            setLastError(-5);
        }
        return ret;
    }

    public int saveDocument(String fileName) {
        int ret = -1;
        resetLastError();

        Converter converter = getSaveConverter();
        if (converter != null) {
            ret = converter.saveDocument(fileName);
        }
        // Temporary image files are removed after the save call, whether it succeeded or not, so
        // images staged by insertImage exist while the converter saves.
        CommonUtils.removeTemporaryImageFileFolder();

        if (ret < 0) {
            setLastError(-5);
        }
        return ret;
    }

    public String getSlideNoteString(int pageIndex) {
        resetLastError();
        String slideNoteString = null;
        Converter converter = getConverter();
        // Only served when the opened document type is 1; any other type returns null with -5.
        if ((converter != null) && (isPresentation() == true)) {
            slideNoteString = converter.getSlideNoteString(pageIndex);
            if (slideNoteString == null) {
                setLastError(-5);
            }
        } else {
            setLastError(-5);
        }
        return slideNoteString;
    }

    public String getSheetName(int pageIndex) {
        resetLastError();
        String sheetName = null;
        Converter converter = getConverter();
        // Only served when the opened document type is 0.
        if ((converter != null) && (isExcel() == true)) {
            sheetName = converter.getSheetName(pageIndex);
            if (sheetName == null) {
                setLastError(-5);
            }
        } else {
            setLastError(-5);
        }
        return sheetName;
    }

    private boolean isExcel() {
        return (mDocumentType == 0) ? true : false;
    }

    private boolean isPresentation() {
        return (mDocumentType == 1) ? true : false;
    }

    /**
     * The last error is not reset first, and a null result from the converter itself does not set
     * -5.
     */
    public HyperLinkInfo[] getHyperLinkInfo(int page) {
        HyperLinkInfo[] hyperLinkInfo;
        Converter converter = getConverter();
        if (converter != null) {
            hyperLinkInfo = converter.getHyperLinkInfo(page);
        } else {
            setLastError(-5);
            hyperLinkInfo = null;
        }
        return hyperLinkInfo;
    }

    /**
     * Returns -1 with error -5 when there is no ready converter or the type is not 0.
     */
    public int getSheetCount() {
        int sheetCount;
        Converter converter = getConverter();
        if ((converter != null) && (isExcel() == true)) {
            sheetCount = converter.getSheetCount();
        } else {
            setLastError(-5);
            sheetCount = -1;
        }
        return sheetCount;
    }

    public int getSheetNumOfPage(int page) {
        int sheetNumOfPage;
        Converter converter = getConverter();
        if ((converter != null) && (isExcel() == true)) {
            sheetNumOfPage = converter.getSheetNumOfPage(page);
        } else {
            setLastError(-5);
            sheetNumOfPage = -1;
        }
        return sheetNumOfPage;
    }

    public int getSheetPageOfPage(int page) {
        int sheetPageOfPage;
        Converter converter = getConverter();
        if ((converter != null) && (isExcel() == true)) {
            sheetPageOfPage = converter.getSheetPageOfPage(page);
        } else {
            setLastError(-5);
            sheetPageOfPage = -1;
        }
        return sheetPageOfPage;
    }

    /**
     * Returns -1 when there is no ready converter and leaves the last error untouched.
     */
    public int cancel() {
        int ret = -1;
        Converter converter = getConverter();
        if(converter != null) {
            ret = converter.cancel();
        }

        return ret;
    }

    /**
     * Deletes the temporary image folder, then finishes only the converters in the current needs
     * list.
     */
    public void finish() {
        CommonUtils.removeTemporaryImageFileFolder();

        if(mNeedsConverter != null && mNeedsConverter.size() > 0) {
            for (int i = 0; i < mNeedsConverter.size(); i++) {
                Converter converter = mConverter[mNeedsConverter.get(i)];
                if (converter != null) {
                    converter.finish();
                }
            }
        }
    }

    /**
     * Returns the path of the rendered page image from the converter, or null with -5.
     */
    public String getPathPageBitmap(int width, int height, int page, String imagePath) {
        resetLastError();
        String path = null;
        Converter converter = getConverter();
        if(converter != null) {
            path = converter.getPathPageBitmap(width, height, page, imagePath);
        }
        if(path == null) {
            setLastError(-5);
        }

        return path;
    }

    /**
     * Same as the four-argument version, with color passed on to the converter.
     */
    public String getPathPageBitmap(int width, int height, int page, String imagePath, int color) {
        resetLastError();
        String path = null;
        Converter converter = getConverter();
        if(converter != null) {
            path = converter.getPathPageBitmap(width, height, page, imagePath, color);
        }
        if(path == null) {
            setLastError(-5);
        }

        return path;
    }

    /**
     * Same as above, also passing type on to the converter.
     */
    public String getPathPageBitmap(int width, int height, int page, String imagePath, int color, int type) {
        resetLastError();
        String path = null;
        Converter converter = getConverter();
        if(converter != null) {
            path = converter.getPathPageBitmap(width, height, page, imagePath, color, type);
        }
        if(path == null) {
            setLastError(-5);
        }

        return path;
    }

    /**
     * Same pattern, calling the converter's OLE-link rendering variant.
     */
    public String getPathPageBitmapIncOleLink(int width, int height, int page, String imagePath) {
        resetLastError();
        String path = null;
        Converter converter = getConverter();
        if(converter != null) {
            path = converter.getPathPageBitmapIncOleLink(width, height, page, imagePath);
        }
        if(path == null) {
            setLastError(-5);
        }

        return path;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("## Device OS ver = " + Build.VERSION.SDK_INT + "\n");
        // All five entries are set in the constructor, so none of them is null here.
        for(Converter converter : mConverter) {
            sb.append(converter.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
