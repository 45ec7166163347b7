/*
 * Arranges the child views as a horizontal carousel around a selected child, scaling and fading
 * the others by their distance from it and shifting all of them by a horizontal drag offset. Every
 * touch is intercepted here. Drags move the offset and can change the selection through
 * updatePositions. A release or a fling posts mDXAnimation on MainQueue, which moves the offset a
 * step on each run until it settles. Events over touchable or focusable views of the selected
 * child are forwarded to them in their own coordinates. Selection changes are reported to the
 * Delegate, and drawing order and per-child transforms come from the values updatePositions caches
 * in mChildPosition.
 */
package com.samsung.groupcast.tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.samsung.groupcast.application.MainQueue;

public class TabletViewGroup extends RelativeLayout implements GestureDetector.OnGestureListener
{
	/**
	 * Receives the new selected child index from setSelectedTab, and from updatePositions whenever
	 * a drag or animation step changes the selection.
	 */
	public interface Delegate
	{
		void tabletViewGroupActiveFragment(int fragmentStart);
	}
	
	private GestureDetector mGestureDetector = new GestureDetector(getContext(), this);
	
	/**
	 * Per-child values cached by updatePositions and read by getChildStaticTransformation and
	 * getSpeed; width and height are already multiplied by scale.
	 */
	private class ChildPosition
	{
		float x, y;
		float width, height;
		float scale;
	}
	
	private SparseArray<ChildPosition> mChildPosition = new SparseArray<ChildPosition>();
	
	private Camera camera = new Camera();
	/**
	 * Size lost per step away from the selected child; a child two steps away rests at 1 -
	 * 2*0.127451, about 0.745.
	 */
	private float mScale = 0.127451f;
	private float accelerationByDensity = getResources().getDisplayMetrics().density;
	/**
	 * Base animation step, scaled by density squared: at density 2 it is 8*2*2*2 = 64 pixels.
	 */
	private float mSpeed = 8.0f * 2 * accelerationByDensity * accelerationByDensity;
	
	private int mSelected = 1;
	
	/**
	 * mStartX is the touch x minus the offset at touch-down, so x - mStartX continues from the
	 * current offset; mDX is that offset, normally kept within a quarter of the front width.
	 */
	private float mStartX = 0, mDX = 0;
	/**
	 * Remaining fling steps, with the sign as the direction; each animation run moves 3*mSpeed and
	 * counts one step toward zero.
	 */
	private int mSwype = 0;
	
	private Delegate mDelegate = null;
		
	public TabletViewGroup(Context context)
	{
		super(context);
		setStaticTransformationsEnabled(true);
		
		setChildrenDrawingOrderEnabled(true);
		setFilterTouchesWhenObscured(true);
	}

	public TabletViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
		setFilterTouchesWhenObscured(true);
	}

	public TabletViewGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
		setFilterTouchesWhenObscured(true);
	}
	
	public void setDelegate(Delegate dlg)
	{
		mDelegate = dlg;
	}
	
	/**
	 * mSelected is set before updatePositions, so updatePositions sees no selection change and
	 * does not notify; the delegate is called here instead, and the offset resets to 0.
	 */
	public void setSelectedTab(int sel)
	{
		mSelected = sel;
		updatePositions(mSelected, 0, true);
		if (null != mDelegate)
		{
			mDelegate.tabletViewGroupActiveFragment(sel);
		}
	}
	
	/**
	 * Eases the step size: the ratio of |dX| to a quarter of the selected child's scaled width,
	 * capped at 1, goes through a sine. Example: mSpeed 16 at density 1 and the ratio 0.5 give
	 * 16*sin(pi/4) ≈ 11.3. The step is at least 1, so the animation keeps moving.
	 */
	private float getSpeed(float dX)
	{
		float x = Math.min(Math.abs(dX) / (((float)mChildPosition.get(mSelected).width)/4.0f), 1.0f);
		float speed = mSpeed * (float)Math.sin((Math.PI/2.0f)*x)*accelerationByDensity;
		if (1.0f >= speed)
		{
			speed = 1.0f;
		}
		return speed;
	}
	
	/**
	 * Draws the selected child in the last slot so it is on top, with nearer neighbours drawn
	 * later. Even tmp takes children to the right and odd tmp takes children to the left. Near an
	 * end, early slots fall back to reversed or natural order. Example: 5 children with mSelected
	 * 2 draw 4, 0, 3, 1, 2.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		int tmp = childCount - 1 - i;
		if (0 == tmp)
		{
			return mSelected;
		}
		else if (0 == tmp % 2)
		{
			if (mSelected < childCount/2 && i < childCount - mSelected*2)
			{
				return childCount - 1 - i;
			}
			else if (mSelected > childCount/2 && i < mSelected*2 - childCount + 1)
			{
				// keep the natural order
			}
			else
			{
				return mSelected + tmp/2;
			}
		}
		else
		{
			if (mSelected < childCount/2 && i < childCount - mSelected*2)
			{
				return childCount - 1 - i;
			}
			else if (mSelected > childCount/2 && i < mSelected*2 - childCount + 1)
			{
				// keep the natural order
			}
			else
			{
				return mSelected - 1 - tmp/2;
			}
		}
		return i;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		// Children that updatePositions has not yet positioned get no transform.
		int childId = indexOfChild(child);
		ChildPosition childPosition = mChildPosition.get(indexOfChild(child));
		
		if (null == childPosition)
		{
			return false;
		}
		
		child.invalidate();
		t.clear();
		
		Matrix matrix = t.getMatrix();
		// The selected end child pulled past the edge turns about the Y axis instead of shrinking,
		// 30 degrees at an offset of a quarter width; the pre and post translations move the pivot
		// to the child's centre.
		if ((0 == mSelected && 0.0f < mDX && childId == mSelected) || (getChildCount() - 1 == mSelected && 0.0f > mDX && childId == mSelected))
		{
			camera.save();
			camera.setLocation(0, 0, -20);
			camera.rotateY(30.0f * mDX / (childPosition.width / 4.0f));
			camera.getMatrix(matrix);
			matrix.preTranslate(-child.getTranslationX() - childPosition.width/2, -child.getTranslationY() - childPosition.height/2);
			matrix.postTranslate(child.getTranslationX() + childPosition.width/2, child.getTranslationY() + childPosition.height/2);
			camera.restore();
		}
		else
		{
			// Scales about the child's top-left; updatePositions already placed x and y so the
			// scaled box is centred.
			matrix.setScale(childPosition.scale, childPosition.scale);
		}
		return true;
	}
	
	/**
	 * Recomputes position, scale and alpha for every child from sel and dx. It does nothing unless
	 * forced or a value changed, and it notifies the delegate before mSelected is overwritten.
	 */
	private void updatePositions(int sel, float dx, boolean force)
	{
		if (true == force || sel != mSelected || dx != mDX)
		{
			if (sel != mSelected && null != mDelegate)
			{
				mDelegate.tabletViewGroupActiveFragment(sel);
			}
			mSelected = sel;
			mDX = dx;
			for (int childId=0; childId<getChildCount(); ++childId)
			{
				View child = getChildAt(childId);
				
				int frontHeight = child.getHeight();
				int frontWidth = child.getWidth();
				
				// Children that are not yet measured are skipped and keep no cached position.
				if (0 == frontHeight || 0 == frontWidth)
				{
					continue;
				}
				
				// planeDir is +1 left of the selection, -1 right of it and 0 for the selected
				// child; each step of distance moves half a width, so neighbours overlap.
				float planeDir = Math.signum(mSelected - childId);
				int planeId = Math.abs(mSelected - childId);
				
				float width;
				float height;
				
				float x;
				float y;
				
				float scale;
				
				float planeX = planeId * (float)frontWidth / 2;
				
				if ((0 == mSelected && 0f < mDX && childId == mSelected) || (getChildCount() - 1 == mSelected && 0f > mDX && childId == mSelected))
				{
					// selected child pulled past the edge keeps its full size
					scale = 1.0f;
					
					width = frontWidth;
					height = frontHeight;
					
					x = getWidth()/2 - width/2;
					y = getHeight()/2 - height/2;
				}
				else if ((0 == mSelected && 0f < mDX && childId != mSelected) || (getChildCount() - 1 == mSelected && 0f > mDX && childId != mSelected))
				{
					scale = 1.0f - planeId * mScale;
					if (0.0f > scale)
					{
						scale = 0.0f;
					}
					
					width = frontWidth * scale;
					height = frontHeight * scale;
					
					x = getWidth()/2 - planeDir * planeX - width/2;
					y = getHeight()/2 - height/2;
				}
				else
				{
					if (0.0f == planeDir)
					{
						// The selected child takes the side opposite the drag so it shrinks as it
						// moves. Example: width 400 and mDX 100 give it 1 - 0.1275*0.5 ≈ 0.936,
						// the same as its left neighbour, where selection switches.
						planeDir = -Math.signum(mDX);
					}
					scale = 1.0f - planeId * mScale + planeDir * mScale * (2 * mDX / frontWidth);
					if (0.0f > scale)
					{
						scale = 0.0f;
					}
					
					width = frontWidth * scale;
					height = frontHeight * scale;
					
					x = getWidth()/2 - planeDir * planeX - width/2 + mDX;
					y = getHeight()/2 - height/2;
				}
				
				// Opaque within one mScale step of full size, hidden at two steps or more, linear
				// between; scale 0.8 gives (0.8 - 0.745)/0.1275 ≈ 0.43.
				float alpha = 1f;
				if (1.0f - mScale <= scale)
				{
					alpha = 1.0f;
				}
				else if (1.0f - 2 * mScale >= scale)
				{
					alpha = 0.0f;
				}
				else
				{
					alpha = (scale - (1.0f - 2 * mScale)) / mScale;
				}
				
				ChildPosition childPos = mChildPosition.get(childId);
				// On first sight, the bounds are pinned to the origin and translation is cleared,
				// so setX and setY alone place the child.
				if (null == childPos)
				{
					childPos = new ChildPosition();
					mChildPosition.put(childId, childPos);
					
					child.setLeft(0);
					child.setRight(frontWidth);
					child.setTop(0);
					child.setBottom(frontHeight);
					
					child.setTranslationX(0);
					child.setTranslationY(0);
				}
				childPos.x = x;
				childPos.y = y;
				childPos.width = width;
				childPos.height = height;
				childPos.scale = scale;
				child.setX(childPos.x);
				child.setY(childPos.y);
				child.setAlpha(alpha);
			}
			invalidate();
		}
	}
	
	/**
	 * Each run moves the offset a step and reposts itself every 2 ms while fling steps remain or
	 * the offset is non-zero. Without a fling, an edge pull springs back, an offset past a quarter
	 * width keeps going toward the switch, and a smaller offset returns to zero.
	 */
	private Runnable mDXAnimation = new Runnable()
	{
		@SuppressLint("NewApi")
		@Override
		public void run()
		{
			float dX = mDX;
			int sel = mSelected;
			float speed = getSpeed(dX);
			float frontWidth = getChildAt(mSelected).getWidth();
			
			if (mSwype > 0)
			{
				dX += mSpeed*3;
				mSwype--;
			}
			else if (mSwype < 0)
			{
				dX -= mSpeed*3;
				mSwype++;
			}
			else
			{
				if (0 == mSelected && 0.0f < dX)
				{
					dX -= speed;
				}
				else if (getChildCount() - 1 == mSelected && 0.0f > dX)
				{
					dX += speed;
				}
				else if (dX < -frontWidth/4.0f)
				{
					dX -= speed;
				}
				else if (dX < 0.0f)
				{
					dX += speed;
				}
				else if (dX > frontWidth/4.0f)
				{
					dX += speed;
				}
				else
				{
					dX -= speed;
				}
				
				// stop once the offset crosses zero
				if (0 >= mDX*dX)
				{
					dX = 0;
				}
			}
			
			// Past a quarter width the selection moves on and the offset shifts by half a width:
			// with width 400, -110 becomes selection+1 at 90. At the last child it clamps unless a
			// fling is running, and the fling ends either way.
			if (dX <= -frontWidth/4.0f)
			{
				if (getChildCount() - 1 > sel)
				{
					sel++;
					dX += frontWidth/2;
				}
				else
				{
					if (0 == mSwype)
					{
						dX = -frontWidth/4.0f;
					}
					mSwype = 0;
				}
			}
			else if (dX >= frontWidth/4.0f)
			{
				if (sel > 0)
				{
					sel--;
					dX -= frontWidth/2;
				}
				else
				{
					if (0 == mSwype)
					{
						dX = frontWidth/4.0f;
					}
					mSwype = 0;
				}
			}
			
			updatePositions(sel, dX, false);
			
			if (0 != mSwype || 0 != dX)
			{
				MainQueue.postDelayed(mDXAnimation, 2);
			}
		}
	};
	
	// child view currently receiving forwarded touch events
	private View mDoMagic = null;
	
	// position of view inside top, with the scrolling of the views between them
	private PointF offset(View view, View top)
	{
		PointF p = new PointF();
		View v = view;
		// Sums each view's position up the parent chain, minus each parent's scroll, stopping at
		// top or at a parent that is not a View.
		while (null != v && v != top)
		{
			p.offset(v.getX(), v.getY());
			v = v.getParent() instanceof View ? (View)v.getParent() : null;
			if (null != v)
			{
				p.offset(-v.getScrollX(), -v.getScrollY());
			}
		}
		return p;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Only onFling can return true here, so a fling cancels any forwarded touch and skips the
		// drag handling.
		if (mGestureDetector.onTouchEvent(e))
		{
			if (null != mDoMagic)
			{
				e.setAction(MotionEvent.ACTION_CANCEL);
				mDoMagic.dispatchTouchEvent(e);
			}
			mDoMagic = null;
			return true;
		}
		
		switch (e.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mDoMagic = null;
			MainQueue.cancel(mDXAnimation);	
			// Subtracting the current offset lets a grab during the animation continue from where
			// the carousel is.
			mStartX = e.getX() - mDX;
			mSwype = 0;
			break;
		case MotionEvent.ACTION_MOVE:
		{
			float dX = e.getX() - mStartX;
			int sel = mSelected;
			float frontWidth = getChildAt(mSelected).getWidth();
			
			if (0 != frontWidth)
			{
				// Past a quarter width while dragging, the forwarded touch is cancelled and the
				// selection moves. mStartX is rebased so that later moves stay continuous: with
				// width 400, -101 becomes 99.
				if (dX < -frontWidth/4.0f)
				{
					if (getChildCount() - 1 > sel)
					{
						if (null != mDoMagic)
						{
							e.setAction(MotionEvent.ACTION_CANCEL);
							mDoMagic.dispatchTouchEvent(e);
						}
						mDoMagic = null;
						
						sel++;
						dX += frontWidth/2;
						mStartX = e.getX() - frontWidth/4;
					}
					else
					{
						dX = -frontWidth/4.0f;
					}
				}
				else if (dX > frontWidth/4.0f)
				{
					if (sel > 0)
					{
						if (null != mDoMagic)
						{
							e.setAction(MotionEvent.ACTION_CANCEL);
							mDoMagic.dispatchTouchEvent(e);
						}
						mDoMagic = null;

						sel--;
						dX -= frontWidth/2;
						mStartX = e.getX() + frontWidth/4;
					}
					else
					{
						dX = frontWidth/4.0f;
					}
				}
				
				updatePositions(sel, dX, false);
			}
		}
			break;
			
		case MotionEvent.ACTION_UP:
			MainQueue.cancel(mDXAnimation);
			// Cancelling first keeps only one copy of the animation queued.
			MainQueue.post(mDXAnimation);
			break;
		}

		// Hit-tests the event against the selected child's touchable views in this group's
		// coordinates.
		final float topX = getChildAt(mSelected).getX();
		final float topY = getChildAt(mSelected).getY();
		for (View view : getChildAt(mSelected).getTouchables())
		{
			final PointF viewXY = offset(view, getChildAt(mSelected));
			if (e.getX() > viewXY.x + topX && e.getX() < viewXY.x + topX + view.getWidth() && e.getY() > viewXY.y + topY && e.getY() < viewXY.y + topY + view.getHeight())
			{
				// A release after a drag of more than 20 pixels is turned into a cancel.
				if (MotionEvent.ACTION_UP == e.getAction() && 20 < Math.abs(mDX))
				{
					e.setAction(MotionEvent.ACTION_CANCEL);
				}
				// The event is changed in place into the target view's local coordinates.
				e.setLocation(e.getX() - topX - viewXY.x, e.getY() - topY - viewXY.y);
				if (null != mDoMagic && view != mDoMagic)
				{
					e.setAction(MotionEvent.ACTION_CANCEL);
					mDoMagic.dispatchTouchEvent(e);
				}
				mDoMagic = view;
				view.dispatchTouchEvent(e);
				return true;
			}
		}
		
		// The same hit test is made on focusable views when no touchable view matched.
		for (View view : getChildAt(mSelected).getFocusables(0))
		{
			final PointF viewXY = offset(view, getChildAt(mSelected));
			if (e.getX() > viewXY.x + topX && e.getX() < viewXY.x + topX + view.getWidth() && e.getY() > viewXY.y + topY && e.getY() < viewXY.y + topY + view.getHeight())
			{
				if (MotionEvent.ACTION_UP == e.getAction() && 20 < Math.abs(mDX))
				{
					e.setAction(MotionEvent.ACTION_CANCEL);
				}
				e.setLocation(e.getX() - topX - viewXY.x, e.getY() - topY - viewXY.y);
				if (null != mDoMagic && view != mDoMagic)
				{
					e.setAction(MotionEvent.ACTION_CANCEL);
					mDoMagic.dispatchTouchEvent(e);
				}
				mDoMagic = view;
				if (null != view)
				{
					view.dispatchTouchEvent(e);
				}
				return true;
			}
		}
		
		// With no view hit, the previously targeted view gets a cancel.
		if (null != mDoMagic)
		{
			e.setAction(MotionEvent.ACTION_CANCEL);
			mDoMagic.dispatchTouchEvent(e);
		}
		mDoMagic = null;
		
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Children get events only through the forwarding in onTouchEvent.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Velocity is scaled by density twice and then divided into steps of 16*mSpeed. Flings of
		// 12 steps or fewer are ignored, and larger ones lose 12. Example: density 1 and velocity
		// 5000 give 5000/256 = 19, so 7 steps.
		velocityX *= accelerationByDensity;
		float speed = velocityX * accelerationByDensity;
		mSwype = (int)(speed / (16.0f * mSpeed));
		if (12 < mSwype)
		{
			mSwype = mSwype - 12;
		}
		else if (-12 > mSwype)
		{
			mSwype = mSwype + 12;
		}
		else
		{
			mSwype = 0;
			return false;
		}
		
		MainQueue.cancel(mDXAnimation);
		MainQueue.post(mDXAnimation);
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs after the base layout so the carousel positions replace the ones RelativeLayout
		// assigned.
		super.onLayout(changed, l, t, r, b);
		updatePositions(mSelected, mDX, true);
	}

}
