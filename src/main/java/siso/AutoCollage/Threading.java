/*
 * Decodes the collage's input image files into NativeBuffer objects stored in the collage's shared
 * buffer list, spreading the work over background threads. Each worker started by DecodedOnThread
 * handles its own index and then every NUMBER_OF_CORES-th index after it. Workers share a count
 * guarded by this object's monitor and release a one-shot latch when the tally reaches the list
 * size; WaitForEndingThread blocks on that latch. Entries whose path starts with "empty" become
 * black frames of the collage size, and pixel_format 0 selects RGB_565 while any other value
 * selects ARGB_8888.
 */
package siso.AutoCollage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

class Threading {
    /**
     * Pixel limit for the longer side; larger images are subsampled while decoding.
     */
    private static final int IMAGE_MAX_SIZE = 1280;

    /**
     * One-shot latch that is never replaced, so once released, later waits on this instance return
     * at once.
     */
    CountDownLatch mDoneSignal = new CountDownLatch(1);

    int pixel_format = 0;

    Collage collage =null ;
    /**
     * Tally of list indices handled by all workers, read and written only inside synchronized
     * (this).
     */
    int count =0 ;

    /**
     * Leaves collage null, and every other method here reads collage.
     */
    Threading(int pixel_fomat) {
        pixel_format = pixel_fomat;
    }

    Threading(Collage collage) {
        this.collage = collage;
        pixel_format =  collage.m_SacConfig.getPixelFormat();
        count = 0;

    }

    /**
     * An interrupt is printed and the method returns even if decoding has not finished.
     */
    void WaitForEndingThread() {
        try {
            mDoneSignal.await(); // wait until all images are decoded
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
      -------------------------- *** On Thread ***--------------------------
     */
    void DecodedOnThread(final int imageIndex) {

        // With 4 cores and 10 files, the worker started with index 1 handles 1, 5 and 9, so
        // indices 0 to 3 need a worker each for the latch to open.
        Thread thread = new Thread() {
            @Override
            public void run() {
                int j = 0;

                // Slots that already hold a buffer are not decoded again but are still counted.
                if (collage.m_szInputImageBuffers.get(imageIndex) == null) {
                    DecodeFile(collage.m_szInputFileList.get(imageIndex), imageIndex);
                }
                // The count advances even when DecodeFile failed, so a bad file cannot hold the
                // latch closed.
                synchronized (Threading.this) { count++; }
                Log.i(Collage.TAG, "number of cores = " + AndroidApiCalls.NUMBER_OF_CORES);
                // each thread decodes every NUMBER_OF_CORES-th image starting at its own index
                for (j = imageIndex + AndroidApiCalls.NUMBER_OF_CORES; j < collage.m_szInputFileList.size();j += AndroidApiCalls.NUMBER_OF_CORES) {
                    if (collage.m_szInputImageBuffers.get(j)==null ) {
                        DecodeFile(collage.m_szInputFileList.get(j), j);
                    }
                    synchronized (Threading.this) { count++; }
                }

                // The latch is released only when the shared tally reaches the full list
                // size, so the worker that happens to finish the last image signals completion.
                synchronized (Threading.this) {
                if (count == collage.m_szInputFileList.size()) {
                    // Resetting to 0 lets the same instance tally a later pass.
                    count =0;
                    mDoneSignal.countDown();
                }
                }
            }
        };

        thread.start();

    }

    /**
     * Builds a collage-sized bitmap whose bytes are all zero, except that with 4 bytes per pixel
     * every fourth byte is 255. For example, a 2x2 RGB_565 frame uses 8 zero bytes.
     */
    public Bitmap createBlackFrame() {
        int width = collage.getCollageWidth();
        int height = collage.getCollageHeight();
        int bpp = 2;
        if (pixel_format == 0) {
            bpp = 2;
        } else {
            bpp = 4;
        }
        byte[] sin_len = new byte[width * height * bpp];
        for (int i = 0; i < width * height * bpp; i += bpp) {
            // abgr 8888
            sin_len[i] = (byte) 0;
            sin_len[i + 1] = (byte) 0;
            if (bpp == 4) {
                sin_len[i + 2] = (byte) 0;
                sin_len[i + 3] = (byte) 255;
            }
        }
        ByteBuffer buf = java.nio.ByteBuffer.wrap(sin_len);
        Bitmap bmp;
        if (pixel_format == 0) {
            bmp = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
        } else {
            bmp = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }
        // The array length, width*height*bpp, equals the bitmap's byte size for both configs.
        bmp.copyPixelsFromBuffer(buf);
        buf = null;
        sin_len = null;


        return bmp;
    }

    /*
    -------------------------------- *** Decoding Process *** -----------------------------------
     */

    /*
    Decode File
     */
    void DecodeFile(String szArg, int i) {
        Bitmap bmp;
        Log.i(Collage.TAG, "decode request comes for file  index = " + i);
        // Black frames keep scale factors of 1, 1 because there is no source size.
        if (szArg.startsWith("empty")) {
            bmp = createBlackFrame();

            int width = bmp.getWidth();
            int height = bmp.getHeight();

            int bytes = bmp.getRowBytes() * bmp.getHeight();

            java.nio.ByteBuffer src_buffer = java.nio.ByteBuffer.allocateDirect(bytes);

            bmp.copyPixelsToBuffer(src_buffer);
            // The pixels live on in the direct buffer, so the bitmap can be freed right after the
            // copy.
            bmp.recycle();

            NativeBuffer pbuff = new NativeBuffer(src_buffer, width, height, 1, 1,
                    collage.generateBufferKey());
            collage.m_szInputImageBuffers.set(i, pbuff);
            Log.i(Collage.TAG, "Threading Decoding Log : set  On Index : " + i);
        } else {
            try {

                BitmapFactory.Options bitopt = new BitmapFactory.Options();
                // A bounds-only pass fills outWidth and outHeight without allocating pixels.
                bitopt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(szArg, bitopt);
                int owidth  = bitopt.outWidth;
                int oheight = bitopt.outHeight;
                int SinSample_size = 1;


                if(bitopt.outWidth>IMAGE_MAX_SIZE ||bitopt.outHeight >IMAGE_MAX_SIZE)
                {
                    // For 4000x3000, the width ratio is ceil(3.125)=4 and the height ratio is
                    // ceil(2.34)=3, so the larger value, 4, becomes the sample size.
                    int heightRatio = (int) Math.ceil((float) bitopt.outHeight / (float) IMAGE_MAX_SIZE);
                    int widthRatio = (int) Math.ceil((float) bitopt.outWidth / (float) IMAGE_MAX_SIZE);
                    if (heightRatio > 1 || widthRatio > 1) {
                        if (heightRatio > widthRatio) {
                            SinSample_size = heightRatio;
                        } else {
                            SinSample_size = widthRatio;
                        }

                        bitopt.inSampleSize = SinSample_size;
                    }
                }

                bitopt.inJustDecodeBounds = false;
                if (pixel_format == 0) {
                    bitopt.inPreferredConfig = Bitmap.Config.RGB_565;
                } else {
                    bitopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }
                // On a null result the slot is left as it was.
                bmp = BitmapFactory.decodeFile(szArg, bitopt);

                if (bmp != null) {
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();

                    // if width or height is 1 then scale up it to 2.
                    if (width == 1 || height == 1) {
                        // A 1-pixel side is doubled first so that the even trim below cannot
                        // shrink it to 0.
                        bmp = Bitmap.createScaledBitmap(bmp, width * 2,
                                height * 2, false);
                        width = width * 2;
                        height = height * 2;
                    }

                    // if width or height is odd, trim it to an even size
                    if (width % 2 == 1 || height % 2 == 1) {
                        // Clearing the lowest bit rounds each side down to even: 641 becomes 640.
                        width = width & 0xFFFE;
                        height = height & 0xFFFE;
                        bmp = Bitmap.createScaledBitmap(bmp, width, height,
                                false);
                    }
                    // This is the ratio of the stored size to the file's size, e.g. a width of
                    // 4000 stored as 1000 gives 0.25.
                    float xfac =(float)width/owidth;
                    float yfac =(float)height/oheight;
                    {
                        // The row bytes equal the width only at one byte per pixel, and then the
                        // bitmap is copied into the configured format.
                        if (bmp.getRowBytes() == bmp.getWidth()) {
                            if (collage.m_SacConfig.getPixelFormat() == 0) {
                                bmp = bmp
                                        .copy(Bitmap.Config.RGB_565, true);
                            } else {
                                bmp = bmp.copy(Bitmap.Config.ARGB_8888,
                                        true);
                            }
                        }
                    }


                    int bytes = bmp.getRowBytes() * bmp.getHeight();

                    java.nio.ByteBuffer src_buffer = java.nio.ByteBuffer
                            .allocateDirect(bytes);

                    bmp.copyPixelsToBuffer(src_buffer);
                    bmp.recycle();


                    // The buffer is handed over together with its even dimensions, its scale
                    // factors and a newly generated key.
                    NativeBuffer pbuff = new NativeBuffer(src_buffer, width,
                            height,xfac,yfac,collage.generateBufferKey());

                    collage.m_szInputImageBuffers.set(i, pbuff);
                    Log.i(Collage.TAG, "Threading Decoding Log : set  On Index : " + i);

                }
            } catch (Exception e) {
                // Failures are reported through the collage's last error, and the slot keeps its
                // previous value.
                String Error = "Decoding File :  Falied";
                collage.setLastErr(Error);
                Log.e(Collage.TAG, "Exception occured in Decoding : " + e);
                e.printStackTrace();
            }

        }
    }

}
