/*
 * Draws a two-row, eight-column palette of the preset colors in COLORS. The user picks one by
 * touch or D-pad, or code picks one through setColor or setColorIndex, and each touch or key pick
 * goes to an OnColorChangedListener. The last cell is a custom slot: it shows a rainbow bitmap
 * until a custom color is in use, and picking it on release can ask an OnSelectCustomColorListener
 * whether that is allowed. initColorPicker runs from onLayout and must run before drawing, since
 * drawColors uses the shadow drawable, the sizes and the rainbow it sets up.
 */
package com.samsung.groupcast.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.samsung.groupcast.R;

public class ColorPickerView extends View{

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
    
    public interface OnFocusChangedListener {
        void onRequestColorPicker(int direction, int focusedColor);
        void onUnRequestColorPicker();
    }
    public interface OnSelectCustomColorListener {
        boolean onSelectCustomColor();
    }

    /**
     * Sixteen entries in row-major order for the 2x8 grid. The last entry is the custom slot that
     * setCustomColor overwrites, and because the array is static that write is seen by every
     * instance.
     */
    public static final int[] COLORS = new int[] {
        Color.rgb(0xff, 0xff, 0xff),
        Color.rgb(0xfd, 0xff, 0x2d),
        Color.rgb(0xff, 0x83, 0x5d),
        Color.rgb(0xff, 0x3b, 0x5b),
        Color.rgb(0xff, 0x49, 0xc9),
        Color.rgb(0xcb, 0x85, 0xff),
        Color.rgb(0x38, 0xa8, 0xff),
        Color.rgb(0x3d, 0x67, 0xfd),
        Color.rgb(0x16, 0xcc, 0x79),
        Color.rgb(0x01, 0x94, 0x2e),
        Color.rgb(0x04, 0x67, 0x2e),
        Color.rgb(0xa6, 0xa5, 0xa5),
        Color.rgb(0x73, 0x72, 0x72),
        Color.rgb(0x30, 0x30, 0x30),
        Color.rgb(0x13, 0x13, 0x13),
        Color.rgb(0xff, 0xff, 0xff)
    };

    private int COLOR_PICKER_WIDTH; // Picker width
    private int COLOR_WIDTH; // Color width in px
    private int COLOR_HEIGHT; // Color height in px
    private int COLOR_SHADOW_WIDTH;
    private int COLOR_SHADOW_HEIGHT;
    private int COLOR_SHADOW_FRAME_WIDTH = 1; // Frame of the shadow image, in dp until scaled
    /**
     * Pixels by which the selection frame extends past a cell on each side in drawColors.
     */
    private final int SELECT_PICKER_BOX = 2;
    private int MARGIN; // Margin between border and pickbox in px
    private int GAP; // Gap between pickboxes in px
    private Drawable mColorShadow;
    private Drawable mSelectDrawable;
    private Drawable mFocusedDrawable;
    
    /**
     * The default selection, 14, is the seventh cell of the second row.
     */
    private int mSelectedColorIndex = 14;
    private int mPreviousColorIndex = 0;
    /**
     * When true, the custom cell is drawn with its COLORS entry instead of the rainbow, and a
     * release on that cell does not consult the custom-color listener.
     */
    public boolean useCustomColor = false;
    /**
     * Equals 15, the custom slot, given the 16 presets.
     */
    public int MAX_COLOR_INDEX = COLORS.length-1;

    private OnColorChangedListener mOnColorChangedListener;
    private OnSelectCustomColorListener mOnSelectCustomColorListener;
    private OnFocusChangedListener mOnFocusChangedListener;

    // Private member variables for D-pad or Keyboard support
    private boolean m_bKeepCustomColor = false;
    /**
     * Cell the D-pad focus frame sits on, from 0 to 15. onKeyDown moves it, while setColorIndex
     * and applyColor move it to the selection.
     */
    private int mFocusedColorIndex = 0;
    private boolean m_bDrawFocusImage = false;

    private float mDensity;

    /**
     * Returns the flag that makes drawColors draw the selection frame.
     */
    public boolean isSelectedColor() {
        return bClearFocus;
    }

    public void setIsSelectedColor(boolean bSelect) {
        bClearFocus = bSelect;
    }

    /**
     * Starts true, so the selection frame is drawn until setIsSelectedColor(false) is called.
     */
    private boolean bClearFocus = true;
    /**
     * Lets onFocusChanged skip showing the focus frame on the first downward focus gain.
     */
    private boolean m_bFocusGained = false;
    
    /**
     * Saves the old selection so setVisibility can restore it. The index is not range-checked and
     * getColor reads COLORS with it, so it must lie in 0 to 15.
     */
    public void setColorIndex(int index){
        mPreviousColorIndex = mSelectedColorIndex;
        mSelectedColorIndex = index;
        mFocusedColorIndex = index;
    }
    
    public int getColorIndex(){
        return mSelectedColorIndex;
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Grid shape: 2 rows of 8 make 16 cells, matching COLORS.length.
     */
    private static final int NUM_ROW = 2;
    private static final int NUM_COLUMN = 8;

    /**
     * Called from onLayout with the view size. It reads density and dimension resources each time,
     * but loads the drawables and builds the rainbow bitmap only once, until cleanUp clears the
     * bitmap.
     */
    private void initColorPicker(int width, int height) {
        COLOR_PICKER_WIDTH = width;

        mDensity = getResources().getDisplayMetrics().density;
        MARGIN = getResources().getDimensionPixelSize(R.dimen.tag_colorpicker_margin);
        GAP = getResources().getDimensionPixelSize(R.dimen.tag_colorpicker_gap);
        // Frame is 1dp; scale from the base value so repeated layouts don't compound it
        COLOR_SHADOW_FRAME_WIDTH = (int) (1 * mDensity);
        
        // Cell size comes from the shadow drawable's intrinsic size, so the grid follows that
        // asset's dimensions.
        if(mColorShadow == null){
            mColorShadow = getResources().getDrawable(R.drawable.pen_color_shadow);
            COLOR_SHADOW_WIDTH = mColorShadow.getIntrinsicWidth();
            COLOR_SHADOW_HEIGHT = mColorShadow.getIntrinsicHeight();
            // Color to draw is smaller than shadow image
            COLOR_WIDTH = COLOR_SHADOW_WIDTH - (int)(1.0f * mDensity);
            COLOR_HEIGHT = COLOR_SHADOW_HEIGHT - (int)(1.0f * mDensity);
            mColorShadow.setBounds(new Rect(0, 0, COLOR_SHADOW_WIDTH, COLOR_SHADOW_HEIGHT));
        }
        
        // Replaces the values set in the block above, so the color cell ends up at the full
        // intrinsic size of the shadow.
        COLOR_WIDTH = mColorShadow.getIntrinsicWidth();
        COLOR_HEIGHT = mColorShadow.getIntrinsicHeight();
        
        if(mSelectDrawable == null){
            mSelectDrawable = getResources().getDrawable(R.drawable.pen_color_focus);
        }
        
        if(mFocusedDrawable == null){
            mFocusedDrawable = getResources().getDrawable(R.drawable.pen_color_focus);
        }

        int[] rainbow_color_shader = {
                Color.RED, 
                Color.YELLOW, 
                Color.GREEN,
                Color.CYAN, 
                Color.BLUE, 
                Color.MAGENTA,
        };
        float[] rainbow_pos_shader = { 
                0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f,
        };

        // Draw rainbow bitmap
        if(rainbow == null){
            // Built once at the shadow's size. RGB_565 has no alpha channel, so the bitmap is
            // opaque.
            rainbow = Bitmap.createBitmap(COLOR_SHADOW_WIDTH, COLOR_SHADOW_HEIGHT, Bitmap.Config.RGB_565);
            
            Canvas c = new Canvas(rainbow);
            // A horizontal gradient through six hues at even 0.2 steps, clamped at both ends.
            LinearGradient g = new LinearGradient(COLOR_SHADOW_FRAME_WIDTH, 0, COLOR_SHADOW_WIDTH - (COLOR_SHADOW_FRAME_WIDTH*2),
                    0, rainbow_color_shader, rainbow_pos_shader, Shader.TileMode.CLAMP);
            Paint p = new Paint();
            p.setShader(g);
            p.setStyle(Paint.Style.FILL);
            p.setDither(true);
            c.drawRect(new Rect(COLOR_SHADOW_FRAME_WIDTH, COLOR_SHADOW_FRAME_WIDTH,
                         COLOR_WIDTH-(COLOR_SHADOW_FRAME_WIDTH), COLOR_HEIGHT-(COLOR_SHADOW_FRAME_WIDTH)), p);
            // The shadow is drawn over the gradient so the rainbow cell matches the look of the
            // other cells.
            mColorShadow.draw(c);
        }        
    }
    
    /**
     * Hiding the view while the custom slot is selected but no custom color is in use puts back
     * the index saved by setColorIndex.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        
        if(visibility == GONE && 
                mSelectedColorIndex == MAX_COLOR_INDEX 
                && !useCustomColor){
            mSelectedColorIndex = mPreviousColorIndex;
        }
    }
    
    /**
     * Stores the color in the custom slot, and selects that slot only when a custom color is
     * already in use.
     */
    public void setCustomColor(int color){
        if(useCustomColor){
            mSelectedColorIndex = MAX_COLOR_INDEX;
        }
        COLORS[MAX_COLOR_INDEX] = color;
        mForceRainbow = false;
        invalidate();
    }
    
    public boolean isSelectedColorCustomColor(){
        return getColorIndex() == MAX_COLOR_INDEX;
    }
    
   
    /**
     * Maps a touch point to a cell index. Take pl 0, MARGIN 10, shadow width 40 and GAP 4, so the
     * first boundary is 50 and the next is 94. Then x 30 gives column 0, x 60 gives column 1, and
     * an x past every boundary stays in column 7.
     */
    private void changeColor(float x, float y, boolean isUpEvent){
        int pl = (getWidth() - COLOR_PICKER_WIDTH) / 2;
        int pt = getHeight() / 2;
        int x_idx = 0;
        int cur_x = (COLOR_SHADOW_WIDTH + pl + MARGIN);
        for (int i = 1; i < NUM_COLUMN+1; i ++) {
            x_idx = i - 1;
            if (cur_x > x)
                break;
            cur_x += COLOR_SHADOW_WIDTH + GAP;
        }
        
        // The lower half of the view is the second row, so 8 is added to the column.
        if(y >= pt){
            x_idx += NUM_COLUMN;
        }     
        applyColor(x_idx, isUpEvent);
    }
    
    /**
     * Selecting the last slot on a release asks the listener whether a custom color may be used.
     * With keep-custom-color set and a refusal, the old selection comes back. useCustomColor takes
     * the listener's answer, and is true when no listener is set.
     */
    private void applyColor(int nIndex, boolean isUpEvent){
        int previousColorIndex = mSelectedColorIndex;        
        mSelectedColorIndex = nIndex;
        mFocusedColorIndex = nIndex;
        // A touch or Enter selection hides the D-pad focus frame.
        setDrawFocus(false);
        invalidate();
        
        if(nIndex == MAX_COLOR_INDEX){
            if(!useCustomColor && isUpEvent){
                if (mOnSelectCustomColorListener != null) {
                    useCustomColor = mOnSelectCustomColorListener.onSelectCustomColor();                    
                    if(m_bKeepCustomColor && !useCustomColor){
                        mSelectedColorIndex = previousColorIndex;
                    }
                } else {
                    useCustomColor = true;
                }
            }
        } else {
            // Picking a preset leaves custom mode unless keep-custom-color is set.
            if (false == m_bKeepCustomColor) {
                useCustomColor = false;
            }
        }
        
        // The listener receives the color at the final index, which may be the restored previous
        // one.
        if (mOnColorChangedListener != null)
            mOnColorChangedListener.onColorChanged(COLORS[mSelectedColorIndex]);
    }

    private Bitmap rainbow;

    /**
     * Lays out the cells left to right, row by row. It then draws the selection frame, and when
     * enabled the focus frame, over the cells.
     */
    private void drawColors(Canvas canvas) {
        int left_start = MARGIN;
        int top_start = MARGIN;
        int col_gap;
        int row_gap;
        Rect rect = new Rect(), selRect = new Rect(), focusedRect = new Rect();
        for (int i = 0; i < NUM_ROW; i++) {
            col_gap = left_start + (int) (2.0f * mDensity);
            // Example with MARGIN 10, density 2 and shadow height 40: row 0 starts at 15 and row 1
            // at 65.
            row_gap = top_start + (int) (2.0f * mDensity)+1
                    + ((COLOR_SHADOW_HEIGHT + MARGIN) * i);
            for (int j = 0; j < NUM_COLUMN; j++) {
                rect.set(col_gap,
                        row_gap,
                        col_gap + COLOR_SHADOW_WIDTH,
                        row_gap + COLOR_SHADOW_WIDTH);
                
                int index = i * NUM_COLUMN + j;
                int color = COLORS[i * NUM_COLUMN + j];
                
                // The last box shows the rainbow unless a custom color is in use
                if(j==NUM_COLUMN-1 && i==NUM_ROW-1 && (!useCustomColor || mForceRainbow))
                {
                    // Only the last cell of the last row reaches here, and only while no custom
                    // color is in use or while mForceRainbow is set.
                    canvas.drawBitmap(rainbow, rect.left, rect.top, null);
                } else {
                    Paint paint = new Paint();
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.translate(rect.left, rect.top);
                    canvas.drawRect(COLOR_SHADOW_FRAME_WIDTH, COLOR_SHADOW_FRAME_WIDTH, COLOR_WIDTH-(COLOR_SHADOW_FRAME_WIDTH), COLOR_HEIGHT-(COLOR_SHADOW_FRAME_WIDTH), paint);
                    mColorShadow.draw(canvas);
                    canvas.restore();
                }

                // Recorded during the loop so the frame can be drawn after all the cells and sit
                // on top of them.
                if (index == mSelectedColorIndex) {
                    selRect.set(rect);
                }
                
                if (getDrawFocus() && index == mFocusedColorIndex){
                    focusedRect.set(rect);
                }

                // Neighbouring cells overlap by one frame width. With shadow 40, GAP 4 and frame
                // 2, a cell at 14 is followed by one at 56.
                col_gap = col_gap + COLOR_SHADOW_WIDTH + GAP - COLOR_SHADOW_FRAME_WIDTH;
            }
        }

        // Grows the selected cell's box by SELECT_PICKER_BOX on each side so the frame surrounds
        // the cell.
        selRect.left -= SELECT_PICKER_BOX;
        selRect.right += SELECT_PICKER_BOX;
        selRect.top -= SELECT_PICKER_BOX;
        selRect.bottom += SELECT_PICKER_BOX;
        
        if (bClearFocus) {
            mSelectDrawable.setBounds(selRect);
            mSelectDrawable.draw(canvas);
        }
        
        if (getDrawFocus()) {
            mFocusedDrawable.setBounds(focusedRect);
            mFocusedDrawable.draw(canvas);
        }
    }

    /**
     * Read by drawColors to show the rainbow in the custom cell even while a custom color is in
     * use.
     */
    private boolean mForceRainbow = false;
    
    /**
     * Selects the first preset equal to the color, searching every slot except the custom one. Any
     * other color is stored in the custom slot, which then becomes selected. No color listener is
     * notified.
     */
    public void setColor(int color) {
        boolean foundInPreset = false;
        for(int i = 0 ; i < COLORS.length-1 ; i++){
            if(COLORS[i] == color){
                mSelectedColorIndex = i;
                foundInPreset = true;
                break;
            }
        }
        if(!foundInPreset){
            if(useCustomColor){
                mForceRainbow = false;
                setCustomColor(color);
            } else {
                mForceRainbow = true;
                mSelectedColorIndex = MAX_COLOR_INDEX;
                setCustomColor(color);
            }
        } else {
            // Matching a preset leaves custom mode unless keep-custom-color is set.
            if (false == m_bKeepCustomColor) {
                useCustomColor = false;
            }
        }
        invalidate();
    }

    public int getColor() {
        return COLORS[mSelectedColorIndex];
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        mOnColorChangedListener = l;
    }

    public void setOnSelectCustomColorListener(OnSelectCustomColorListener l) {
        mOnSelectCustomColorListener = l;
    }
    
    public void setOnFocusChangedListener(OnFocusChangedListener l){
        mOnFocusChangedListener = l;
    }

    public void setUseCustomColor(boolean useCustomColor) {
        this.useCustomColor = useCustomColor;
    }

    /**
     * Sets up again only when the bounds changed, so the drawables and rainbow are built on the
     * first layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            initColorPicker(r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawColors(canvas);
    }

    /**
     * Moves change the selection as the finger travels without asking about custom colors. Only
     * the release plays a click and may consult the custom-color listener. Every event is consumed
     * so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE :
                changeColor(x, y, false);
                break;
            case MotionEvent.ACTION_UP :
                playSoundEffect(SoundEffectConstants.CLICK);
                changeColor(x, y, true);
                break;
        }
        return true;
    }
    
    public boolean dispatchTrackballEvent(MotionEvent event) {
        int action = event.getAction();
        
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return super.dispatchTrackballEvent(event);
    }
    
    /**
     * Frees the rainbow bitmap. Nulling it lets the next initColorPicker build a new one.
     */
    public void cleanUp() {
        if (rainbow != null){
            rainbow.recycle();
            rainbow = null;
        }
    }

    public boolean useCustomColor() {
        return useCustomColor;
    }
    
    public void setKeepCustomColor(boolean a_bKeep) {
        m_bKeepCustomColor = a_bKeep;
    }
    
    /**
     * Moves the focus frame across the 16 cells and hands focus to other views at the edges; Enter
     * or center selects the focused cell. Returns false when no neighbouring view accepts focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retval = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // From the top row, the listener is told which cell focus left from, and the key
            // counts as handled. Otherwise up moves one row, for example from 11 to 3.
            if (mFocusedColorIndex < NUM_COLUMN) {
                setDrawFocus(false);
                if (mOnFocusChangedListener != null) {
                    mOnFocusChangedListener.onRequestColorPicker(keyCode, mFocusedColorIndex);
                }
            } else {
                setDrawFocus(true);
                mFocusedColorIndex -= NUM_COLUMN;
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (mFocusedColorIndex >= NUM_COLUMN) {
                setDrawFocus(false);
                View next = focusSearch(View.FOCUS_DOWN);
                // The key counts as handled only if a view below takes focus.
                retval = next != null && next.requestFocus(View.FOCUS_DOWN);
            } else {
                setDrawFocus(true);
                mFocusedColorIndex += NUM_COLUMN;
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left from 8 goes to 7, the end of the top row. Only cell 0 passes focus to another
            // view.
            if (mFocusedColorIndex == 0) {
                setDrawFocus(false);
                View next = focusSearch(FOCUS_LEFT);
                retval = next != null && next.requestFocus(FOCUS_LEFT);
                
            } else {
                setDrawFocus(true);
                mFocusedColorIndex--;
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mFocusedColorIndex == NUM_ROW * NUM_COLUMN - 1) {
                setDrawFocus(false);
                View next = focusSearch(FOCUS_RIGHT);
                retval = next != null && next.requestFocus(FOCUS_RIGHT);
            } else {
                setDrawFocus(true);
                mFocusedColorIndex++;
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            
            // setColorIndex saves the previous index for setVisibility before applyColor reports
            // the pick as a release.
            setColorIndex(mFocusedColorIndex);
            setDrawFocus(false);
            postInvalidate();
            applyColor(mFocusedColorIndex, true);
        } else
        {
        	retval = super.onKeyDown(keyCode, event);
        }
        return retval;        
    }
    
    /**
     * Consumes releases of the listed navigation keys so they are not passed on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }    

    public boolean getDrawFocus() {
        return m_bDrawFocusImage;
    }

    public void setDrawFocus(boolean m_bDrawFocusImage) {
        this.m_bDrawFocusImage = m_bDrawFocusImage;
    }    
    
    /**
     * Gaining focus from above with a known previous rect shows the focus frame. The first such
     * gain only sets m_bFocusGained.
     */
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus == true) {
            if ((direction == View.FOCUS_DOWN) && previouslyFocusedRect != null) {
                if (m_bFocusGained) {
                    setDrawFocus(true);
                    postInvalidate();
                } else {
                    m_bFocusGained = true;
                }
            }
        }
    };    
}
