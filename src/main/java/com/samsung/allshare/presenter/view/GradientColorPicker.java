package com.samsung.allshare.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.groupcast.R;

/**
 * Used to pick a color.
 * 
 */
public class GradientColorPicker extends View
{
    /**
     * The current x-position of the color select kit (the little white ring).
     */
    private int selectedX = 0;

    /**
     * The current y-position of the color select kit (the little white ring).
     */
    private int selectedY = 0;

    /**
     * The width of the view.
     */
    private int width;

    /**
     * The height of the view.
     */
    private int height;

    /**
     * The bitmap containing the gradient.
     */
    private Bitmap gradientBitmap;

    /**
     * The bitmap containing the color select kit (the little white ring).
     */
    private Bitmap cursorBitmap;

    /**
     * The tag to distinguish logs.
     */
    private final String tag = getClass().getSimpleName();
    private PickerListener pickerListener;
    private ColorPickedListener colorPickedListener;

    /**
     * Initialize
     * 
     * @param context
     */
    public GradientColorPicker(Context context)
    {
        super(context);
    }

    /**
     * Initialize
     * 
     * @param context
     * @param attr
     */
    public GradientColorPicker(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    /**
     * Initialize
     * 
     * @param context
     * @param attr
     * @param style
     */
    public GradientColorPicker(Context context, AttributeSet attr, int style)
    {
        super(context, attr, style);
    }

    /**
     * Used to set the current color. This moves the color select kit (the
     * little white ring) to the specified color on the gradient bitmap.
     * 
     * @param color
     *            - the color to set.
     */
    public final void selectColor(int color)
    {
        if (gradientBitmap != null)
        {

            // Searches columns first, top to bottom, and stops at the first match; a color not
            // found leaves the cursor where it was.
            for (int x = 0; x < width; x++)
            {
                for (int y = 0; y < height; y++)
                {
                    // Alpha is forced to opaque so a fully opaque color argument can match pixels
                    // read back from the bitmap.
                    int pixel = 0xff000000;
                    pixel |= gradientBitmap.getPixel(x, y);

                    if (color == pixel)
                    {
                        selectedX = x;
                        selectedY = y;
                        invalidate();
                        return;
                    }
                }
            }
        }
    }

    /*
     * 1. Get the size of the view. 2. Create the color select kit (the
     * little white ring). 3. Create the gradient bitmap.
     */
    @Override
    /**
     * Initialize the gradient color picker, and rebuild it when its size changes.
     */
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            width = right - left;
            height = bottom - top;

            if (cursorBitmap == null)
            {
                cursorBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.snote_color_select_kit);
            }

            if (gradientBitmap != null && width > 0 && height > 0
                    && (gradientBitmap.getWidth() != width
                            || gradientBitmap.getHeight() != height))
            {
                gradientBitmap.recycle();
                gradientBitmap = null;
            }

            if (gradientBitmap == null)
            {
                final int[] colors = new int[] { -65536, 0xffffff00, -16711936,
                        -16711681, -16776961, -65281 };
                final float positions[] = new float[] { 0f, 0.2f, 0.4f, 0.6f,
                        0.8f, 1.0f };
                final float positions2[] = new float[] { 0f, 0.5f, 1.0f };

                // step one: draw the hue gradient into one row, then read it
                // back.
                final Bitmap bitmapRgb565 = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(bitmapRgb565);

                final LinearGradient linearGradient = new LinearGradient(0, 0f,
                        width, 0f, colors, positions, Shader.TileMode.CLAMP);
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(linearGradient);
                paint.setStyle(Paint.Style.FILL);
                paint.setDither(true);

                final Rect rect = new Rect(0, 0, width, 1);
                canvas.drawRect(rect, paint);

                // Read the first row.
                final int[][] colors2 = new int[width][3];
                for (int x = 0; x < width; ++x)
                {
                    colors2[x][0] = -1;
                    colors2[x][1] = bitmapRgb565.getPixel(x, 0);
                    colors2[x][2] = -16777216; // 0xff000000
                }

                // The temporary bitmap is only needed for the read back, so it is freed before the
                // full-size bitmap is allocated.
                bitmapRgb565.recycle();

                this.gradientBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                final Canvas canvas2 = new Canvas(this.gradientBitmap);
                final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint2.setStyle(Paint.Style.FILL);
                paint2.setDither(true);

                // Accept the first row as truth and use lines to create all
                // subsequent rows.
                for (int x2 = 0; x2 < width; ++x2)
                {
                    final LinearGradient lg2 = new LinearGradient(0, 0f, 0,
                            height, colors2[x2], positions2, Shader.TileMode.CLAMP);
                    paint2.setShader(lg2);
                    canvas2.drawLine(x2, 0f, x2, height, paint2);
                }

            }
        }
    }

    /**
     * Gets the color value of the current select position.
     * 
     * @return - the value of a color.
     */
    private int currentColor()
    {
        // With no gradient bitmap the result is 1 with alpha set, which is opaque near-black.
        int pixel = 1;

        // make sure the numbers are valid.
        if (this.selectedX < 0)
            this.selectedX = 0;
        if (this.selectedY < 0)
            this.selectedY = 0;
        if (this.selectedX >= this.width)
            this.selectedX = this.width - 1;
        if (this.selectedY >= this.height)
            this.selectedY = this.height - 1;

        try
        {
            if (gradientBitmap != null)
                pixel = this.gradientBitmap.getPixel(selectedX, selectedY);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            pixel = 0xff000000;
        }

        pixel |= 0xff000000;

        return pixel;
    }

    /**
     * Sets the callback listener to the currently selected color.
     * 
     * @param listener
     *            - the callback listener.
     */
    public final void setColorPickedListener(ColorPickedListener listener)
    {
        this.colorPickedListener = listener;
    }

    /**
     * This method draws all items in the display.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawBitmap(gradientBitmap, 0f, 0f, null);

        canvas.save();
        // Offsets by 7.5 pixels so the centre of the ring sits on the selected point, which
        // assumes a 15-pixel cursor bitmap.
        canvas.translate(this.selectedX - 7.5f, this.selectedY - 7.5f);
        canvas.drawBitmap(cursorBitmap, 0f, 0f, null);

        canvas.restore();
    }

    /**
     * Used to determine which color the user making on the color gradient. In
     * addition, this method handles the color select kit (the little white
     * ring) when user touching on the view.
     * 
     * @param event
     *            - contains the information about the motion event such as
     *            where the user is touching on the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getAction();

        // Cancel keeps the last position; every other action moves the cursor to the touch point.
        if (action != MotionEvent.ACTION_CANCEL)
        {
            this.selectedX = (int) event.getX();
            this.selectedY = (int) event.getY();
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // No break here: DOWN falls through to the MOVE case, so the listener is notified
                // twice, the first time before clamping.
                notifyColorPicked();
            }

            case MotionEvent.ACTION_MOVE:
            {
                if (this.selectedX < 0)
                    this.selectedX = 0;
                if (this.selectedY < 0)
                    this.selectedY = 0;
                if (this.selectedY >= this.height)
                    this.selectedY = this.height - 1;
                if (this.selectedX >= this.width)
                    this.selectedX = this.width - 1;

                notifyColorPicked();
                invalidate();
            }
            break;

            case MotionEvent.ACTION_UP:
            {
                if (this.selectedX < 0)
                    this.selectedX = 0;
                if (this.selectedY < 0)
                    this.selectedY = 0;
                if (this.selectedY >= this.height)
                    this.selectedY = this.height - 1;
                if (this.selectedX >= this.width)
                    this.selectedX = this.width - 1;

                notifyColorPicked();
                invalidate();
            }
            break;
        }
        return true;
    }

    /**
     * Invokes the callback listener, colorPicked, where the current color is
     * passed.
     */
    private void notifyColorPicked()
    {
        if (this.colorPickedListener != null)
        {
            colorPickedListener.onColorPicked(currentColor());
        }
    }

    /**
     * Invoked when the keycode is pressed.
     * 
     * @param keyCode
     *            - keycode of the key that was pressed.
     * @param event
     *            - what happens in the sequence of key events.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // Keys move the cursor 3 pixels per press, clamped to the view bounds.
            this.selectedY -= 3;
            if (this.selectedY < 0)
                this.selectedY = 0;

            notifyColorPicked();
            invalidate();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            this.selectedY += 3;
            if (this.selectedY >= this.height)
                this.selectedY = this.height - 1;

            notifyColorPicked();
            invalidate();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            this.selectedX -= 3;
            if (this.selectedX < 0)
                this.selectedX = 0;

            notifyColorPicked();
            invalidate();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            this.selectedX += 3;
            if (this.selectedX >= this.width)
                this.selectedX = this.width - 1;

            notifyColorPicked();
            invalidate();
        }
        else if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_ESCAPE)
        {
            // Consumed without further action.
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Listener for the color picker.
     */
    public interface PickerListener
    {
    }

    /**
     * A callback that passes the current color.
     */
    public interface ColorPickedListener
    {
        /**
         * Callback when selecting the color with passing the current selected
         * color.
         * 
         * @param color
         *            - current selected color.
         */
        void onColorPicked(int color);
    }
}
