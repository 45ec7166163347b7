/*
 * Shows one child of a FrameLayout at a time and lets the user swipe sideways to a neighbour,
 * wrapping from the last child to the first and back. While swiping is enabled,
 * onInterceptTouchEvent claims drags that are mostly horizontal, and onTouchEvent moves the
 * current child together with the neighbour on the side being revealed. On release, a fast gesture
 * animates to the next or previous child and a slow one slides back. Each animation runs on a
 * worker thread that posts ten steps to flingAnimationHandler; the last step carries the target
 * index, which becomes the selection. diffX, the stored touch events and the selection are shared
 * by touch handling, layout and the animation steps.
 */
package com.samsung.groupcast.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public interface OnSelectionChangeListener {
        void selectionChanged(int position);
    }

    /**
     * These give the direction of finger travel, not of paging: LEFT leads to the next child,
     * RIGHT to the previous one.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    private OnSelectionChangeListener mOnSelectionChangeListener;
    /**
     * False while a drag is under way. It is set true on release right after the animation thread
     * starts, so it does not wait for the slide to finish; it is also set true when the selection
     * changes.
     */
    private boolean mIsMoveDone = true;
    /**
     * True from the start of a slide animation until its final step has been handled; touch
     * events are ignored meanwhile.
     */
    private boolean mIsAnimating = false;

    /**
     * Both are copies made with MotionEvent.obtain and recycled before they are replaced.
     * firstMotionEvent is the ACTION_DOWN seen during interception, and latestEvent is the last
     * event passed to onTouchEvent.
     */
    private MotionEvent firstMotionEvent, latestEvent;
    /**
     * Horizontal drag offset in pixels, negative when leftward. moveChildren clamps it to plus or
     * minus the width, and every animation step starts from it.
     */
    private float diffX;
    boolean mIsSwipable = false;

    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    /**
     * Index of the only child shown on screen. It is -1 until a selection is set, and the touch
     * and animation code index children with it directly.
     */
    private int selectedChild = -1;
    public boolean isMoveDone() {
        return mIsMoveDone;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        mOnSelectionChangeListener = onSelectionChangeListener;
    }

    public void setSwipable(boolean isSwipable) {
        mIsSwipable = isSwipable;
    }

    public int getSelection() {
        return selectedChild;
    }

    public void setSelection(int selection) {
        setSelection(selection, true);
    }

    /**
     * An unchanged selection does nothing: no relayout and no listener call. When it changes, all
     * children are laid out again before the listener is told. Passing dispatchEvent false changes
     * the selection silently.
     */
    public void setSelection(int selection, boolean dispatchEvent) {
        if (selectedChild != selection) {
            selectedChild = selection;
            setChildrenVisibility();
            if (mOnSelectionChangeListener != null && dispatchEvent) {
                mOnSelectionChangeListener.selectionChanged(selectedChild);
            }

            mIsMoveDone = true;
        }
    }

    public SwipeLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Touch slop and fling limits come from the system configuration, scaled for screen density.
     */
    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture with the children.
        if (mIsSwipable == false)
            return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (firstMotionEvent != null)
                    firstMotionEvent.recycle();

                firstMotionEvent = MotionEvent.obtain(ev);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Both terms are squared, so distX > distY compares |dx| with |dy| while dist is
                // the straight-line length. With dx 30, dy 10 and slop 16, dist is about 31.6 and
                // 900 > 100, so the drag is claimed and the rest of the gesture goes to
                // onTouchEvent.
                double distX = Math.pow(ev.getX() - firstMotionEvent.getX(), 2);
                double distY = Math.pow(ev.getY() - firstMotionEvent.getY(), 2);
                double dist = Math.sqrt(distX + distY);

                if (dist > mTouchSlop && distX > distY) {
                    return true;
                }

                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Compares the latest touch with the ACTION_DOWN point; zero travel counts as LEFT.
     */
    private int getMovingDirection() {
        if ((latestEvent.getX() - firstMotionEvent.getX()) > 0) {
            return RIGHT;
        } else {
            return LEFT;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsAnimating)
            return true;

        if (latestEvent != null)
            latestEvent.recycle();

        // moveChildren and getMovingDirection measure this copy against firstMotionEvent.
        latestEvent = MotionEvent.obtain(event);

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mIsMoveDone = false;
                moveChildren();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                if (!mIsMoveDone) {
                    setChildrenVisibility();
                    mIsMoveDone = true;
                }

                return false;

            case MotionEvent.ACTION_UP:
                VelocityTracker velocityTracker = mVelocityTracker;
                int maxVelocity = mMaxFlingVelocity;
                // Velocity is measured in pixels per second, capped at the maximum fling speed. A
                // gesture is a fling when |vx| + |vy| exceeds the minimum, and the page direction
                // then comes from net displacement, not from the sign of the velocity.
                velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                final int initialVelocityX = (int) velocityTracker.getXVelocity();
                final int initialVelocityY = (int) velocityTracker.getYVelocity();

                if (Math.abs(initialVelocityX) + Math.abs(initialVelocityY) > mMinFlingVelocity) {
                    int direction = getMovingDirection();
                    if (direction == LEFT) {
                        showNextWithAnimation();
                    } else if (direction == RIGHT) {
                        showPrevWithAnimation();
                    }
                } else {
                    showOriginWithAnimation();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                mIsMoveDone = true;
                break;
        }

        return true;
    }

    // TODO : should consider only horizontal move events....
    private void moveChildren() {

        int currentIndex = getSelection();
        // Neighbour indexes wrap around. With 3 children and selection 2, next is 0 and prev is 1;
        // with a single child all three are the same view.
        int nextIndex = (currentIndex < getChildCount() - 1) ? currentIndex + 1 : 0;
        int prevIndex = (currentIndex > 0) ? currentIndex - 1 : getChildCount() - 1;

        View child = getChildAt(currentIndex);
        View nextChild = getChildAt(nextIndex);
        View prevChild = getChildAt(prevIndex);

        diffX = latestEvent.getX() - firstMotionEvent.getX();

        // Clamp the drag distance to one page width in either direction
        if (diffX > getWidth() || diffX < -getWidth()) {
            diffX = diffX > 0 ? getWidth() : -getWidth();
        }

        // The current child keeps its own top and bottom but shifts by offset. The revealed
        // neighbour sits directly beside it at full height.
        int offset = Math.round(diffX);
        child.layout(offset, child.getTop(), child.getWidth() + offset, child.getBottom());
        if (diffX < 0) {
            nextChild.layout(getWidth() + offset, 0, getWidth() * 2 + offset, getHeight());
            nextChild.setVisibility(View.VISIBLE);
            // With two children, next and prev are the same view, so hiding the other side would
            // hide the child just shown.
            if (nextChild != prevChild)
                prevChild.setVisibility(View.INVISIBLE);

        } else if (diffX > 0) {
            prevChild.layout(offset - getWidth(), 0, offset, getHeight());
            prevChild.setVisibility(View.VISIBLE);
            if (nextChild != prevChild)
                nextChild.setVisibility(View.INVISIBLE);

        } else {
            nextChild.setVisibility(View.INVISIBLE);
            prevChild.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The selected child fills the layout; every other child is hidden and parked one width to the
     * left.
     */
    private void setChildrenVisibility() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (i == getSelection()) {
                child.setVisibility(View.VISIBLE);
                child.layout(0, 0, getWidth(), getHeight());
            } else {
                child.setVisibility(View.INVISIBLE);
                child.layout(-getWidth(), 0, 0, getHeight());
            }
        }
    }

    public void showNextWithAnimation() {
        showNextWithAnimation(null);
    }

    /**
     * Runs the slide to the next child on a new thread: ten steps 20 ms apart, each posted to
     * flingAnimationHandler, which does the actual layout. The tenth step carries the next index
     * and commits the selection.
     */
    public void showNextWithAnimation(AnimationFinishCallback callback) {
        mIsAnimating = true;
        Thread t = new Thread() {

            @Override
            public void run() {
                int currentIndex = getSelection();
                final int nextIndex = (currentIndex < getChildCount() - 1) ? currentIndex + 1 : 0;
                int itemWidth = getChildAt(currentIndex).getWidth();
                for (int i = 0; i < 10; i++) {
                    // Over ten steps the total shift is -(diffX + width). With width 800 and diffX
                    // -200 that is -60 per step, leaving the current child at -800 and the next
                    // child at -200 + 800 - 600 = 0.
                    float addtion1 = (float) (-(diffX + itemWidth) * 0.1) * (i + 1);
                    float addtion2 = (float) (-(diffX + itemWidth) * 0.1) * (i + 1);
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putFloat("addtion1", addtion1);
                    b.putFloat("next", addtion2);
                    m.setData(b);
                    // Only the final step carries "index", and the handler treats that key as the
                    // end of the animation.
                    if (i == 9) {
                        b.putInt("index", nextIndex);
                    }
                    flingAnimationHandler.sendMessage(m);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The callback runs through runOnUiThread, so getContext() must be an Activity. It
                // receives the child that was next when the animation started.
                if (callback != null) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callback.onAnimationFinish(getChildAt(nextIndex));
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Each message moves the current child to diffX + addtion1. If a "next" or "prev" key is
     * present, that neighbour is placed one width to the right or left of diffX, shifted by the
     * same amount, so both move together. The no-argument Handler handles messages on the looper
     * of the thread that built the view.
     */
    private Handler flingAnimationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            float addtion1 = 0;
            float addtion2 = 0;
            addtion1 = msg.getData().getFloat("addtion1");
            if (msg.getData().containsKey("prev")) {
                addtion2 = msg.getData().getFloat("prev");
            } else if (msg.getData().containsKey("next")) {
                addtion2 = msg.getData().getFloat("next");
            }

            int currentIndex = getSelection();

            int nextIndex = (currentIndex < getChildCount() - 1) ? currentIndex + 1 : 0;
            int prevIndex = (currentIndex > 0) ? currentIndex - 1 : getChildCount() - 1;

            View currentView = getChildAt(currentIndex);

            {
                int offset1 = Math.round(diffX + addtion1);
                currentView.layout(offset1, currentView.getTop(), Math.round(diffX + currentView.getWidth() + addtion1), currentView.getBottom());
            }

            if (msg.getData().containsKey("next")) {
                View nextView = getChildAt(nextIndex);
                nextView.setVisibility(View.VISIBLE);
                int offset = Math.round(diffX + nextView.getWidth() + addtion2);
                nextView.layout(offset, nextView.getTop(), Math.round(diffX + nextView.getWidth() * 2 + addtion2), nextView.getBottom());
            }

            if (msg.getData().containsKey("prev")) {
                View prevView = getChildAt(prevIndex);
                prevView.setVisibility(View.VISIBLE);
                int offset = Math.round(diffX - prevView.getWidth() + addtion2);
                prevView.layout(offset, prevView.getTop(), Math.round(diffX + addtion2), prevView.getBottom());
            }

            // The final step hides both neighbours and commits the index. When the index differs
            // from the selection, setSelection lays out all children again, with the new one at 0,
            // and notifies the listener.
            if (msg.getData().containsKey("index")) {
                View nextView = getChildAt(nextIndex);
                nextView.setVisibility(View.INVISIBLE);
                View prevView = getChildAt(prevIndex);
                prevView.setVisibility(View.INVISIBLE);
                setSelection(msg.getData().getInt("index"));
                setChildrenVisibility();
                mIsAnimating = false;
            }
        }

    };

    public interface AnimationFinishCallback {
        void onAnimationFinish(View nextView);
    }

    public void showPrevWithAnimation() {
        showPrevWithAnimation(null);
    }

    /**
     * Mirrors showNextWithAnimation: ten posted steps, with the tenth committing the previous
     * index and the optional callback receiving that child.
     */
    public void showPrevWithAnimation(AnimationFinishCallback callback) {
        mIsAnimating = true;
        Thread t = new Thread() {

            @Override
            public void run() {
                int currentIndex = getSelection();
                int unused = (currentIndex < getChildCount() - 1) ? currentIndex + 1 : 0;
                final int prevIndex = (currentIndex > 0) ? currentIndex - 1 : getChildCount() - 1;
                int itemWidth = getChildAt(currentIndex).getWidth();
                for (int i = 0; i < 10; i++) {
                    float addtion1 = (float) ((diffX + itemWidth) * 0.1) * (i + 1);
                    // Each step adds (width - diffX) / 10. With width 800 and diffX 200 that is
                    // +60 per step, so the current child ends at 800, off the right edge, and the
                    // previous child at 200 - 800 + 600 = 0. The same value is sent as the current
                    // child's shift and as "prev".
                    float addtion2 = (float) ((-diffX + itemWidth) * 0.1) * (i + 1);
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putFloat("addtion1", addtion2);
                    b.putFloat("prev", addtion2);

                    m.setData(b);
                    if (i == 9) {
                        b.putInt("index", prevIndex);
                    }
                    flingAnimationHandler.sendMessage(m);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callback.onAnimationFinish(getChildAt(prevIndex));
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Slides the current child back by undoing diffX in ten steps: with diffX -150 each step adds
     * 15, and the child ends at 0. There is no completion callback.
     */
    public void showOriginWithAnimation() {
        mIsAnimating = true;
        Thread t = new Thread() {

            @Override
            public void run() {

                int currentIndex = getSelection();

                int unused = (currentIndex < getChildCount() - 1) ? currentIndex + 1 : 0;

                int unused2 = (currentIndex > 0) ? currentIndex - 1 : getChildCount() - 1;

                int itemWidth = getChildAt(currentIndex).getWidth();

                for (int i = 0; i < 10; i++) {

                    float addtion1 = (float) (diffX * 0.1) * (i + 1);
                    float addtion2 = (float) (-diffX * 0.1) * (i + 1);
                    Message m = new Message();
                    Bundle b = new Bundle();

                    // The sign of diffX picks the neighbour key, so only the neighbour that the
                    // drag revealed slides back with the current child.
                    if (diffX < 0) {
                        b.putFloat("addtion1", addtion2);
                        b.putFloat("next", addtion2);
                    } else {
                        b.putFloat("addtion1", addtion2);
                        b.putFloat("prev", addtion2);
                    }
                    m.setData(b);
                    if (i == 9) {
                        // The final index equals the current selection, so setSelection changes
                        // nothing and the handler's index branch only lays the children out again.
                        b.putInt("index", currentIndex);
                    }
                    flingAnimationHandler.sendMessage(m);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }
}
