package com.quavavel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class SwipeItemLayout extends ViewGroup{
	
	/**View Cache object*/
	private static SwipeItemLayout mViewCache;
	/**Maximum sliding speed*/
	private int mMaxVelocity;
	/**content view*/
	private View mContentView;
	/**Speed detector*/
	private VelocityTracker mVelocityTracker;
	/**How many menu widths can you drag*/
	private int mRightMenuWidths;
	private int mHeight;
	/**Can you drag? Default do */
	private boolean isAgreeSwipe = true;
	/**Sliding tolerance value*/
	private int mScaleTouchSlop;
	private boolean isUnMoved = true;
    /**Point press*/
	private PointF mFirstP = new PointF();
	/**The last point*/
    private PointF mLastP = new PointF();
    private int mPointerId;
    /**Is the menu open*/
    private boolean isExpand;
    /**Scroll distance beyond which the menu expands on release*/
    private int mLimit;
	private ValueAnimator mExpandAnim;
	private ValueAnimator mCloseAnim;
	
	private boolean isUserSwiped;
	private boolean isInterceptFlag;
	
	/**
	 * Set whether to enable sliding
	 * 
	 * @param isAgreeSwipe
	 */
	public void setAgreeSwipe(boolean isAgreeSwipe) {
		this.isAgreeSwipe = isAgreeSwipe;
	}

	public SwipeItemLayout(Context context) {
        this(context, null);
    }
	
	public SwipeItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	/**param defStyle The default style*/
	public SwipeItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		//This value can be used as a sliding tolerance value (for example, press and move within this value, it should be considered as moving)
        mScaleTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
    /**
     * Measure; measure the internal views respectively.
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setClickable(true);//可被点击
		mRightMenuWidths = 0;
		mHeight = 0;
		int childCount = getChildCount();
		int contentWidth = 0;

		for(int i=0; i<childCount; i++){
			View childView = getChildAt(i);
			childView.setClickable(true);
			if(childView.getVisibility() != GONE){
				//measure child
				measureChild(childView, widthMeasureSpec, heightMeasureSpec);
				MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
				mHeight = Math.max(mHeight, childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
				if(i > 0){
					//Add up the width of Views other than contentView = the total width of the menu bar
					mRightMenuWidths += childView.getMeasuredWidth();
				}else{
					mContentView = childView;
					contentWidth = childView.getMeasuredWidth();
					setMeasuredDimension(getPaddingLeft() + getPaddingRight() + contentWidth, mHeight + getPaddingBottom() + getPaddingTop());
				}
			}
		}
		mLimit = mRightMenuWidths * 4 / 10;//40% of the menu width
	}
	
	public static SwipeItemLayout getViewCache(){
		return mViewCache;
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Responsible for the layout of all views under this ViewGroup.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		int left = getPaddingLeft();
		for(int j=0; j < childCount; j++){
			View childView = getChildAt(j);
			if(childView.getVisibility() != GONE){
				if(j == 0){
					childView.layout(left, getPaddingTop(), left + childView.getMeasuredWidth(), getPaddingTop() + childView.getMeasuredHeight());
					left += childView.getMeasuredWidth();
				}else{
					childView.layout(left, getPaddingTop(), left + childView.getMeasuredWidth(), getPaddingTop() + getMeasuredHeight());
					left += childView.getMeasuredWidth();
				}
			}
		}
	}
	
	/**
	 * Handles touch operations. For example, the speed calculation and closing of sliding menus of other opened SwipeItemLayout
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

		if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        final VelocityTracker verTracker = mVelocityTracker;
		int action = ev.getAction();
		switch(action){
			case MotionEvent.ACTION_DOWN:
                isUserSwiped = false;
                isUnMoved = true;
				isInterceptFlag = false;
				mFirstP.set(ev.getRawX(), ev.getRawY());
				mLastP.set(ev.getRawX(), ev.getRawY());
				if(mViewCache != null){
					if(mViewCache != this){
						mViewCache.smoothClose();
						isInterceptFlag = true;//After the menu of the previous SwipeItemLayout is closed, no further operations are required.
					}
					getParent().requestDisallowInterceptTouchEvent(true);
				}
                mPointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE:
				if(isAgreeSwipe && !isInterceptFlag){
					//Calculate the difference / offset between the current position and the last point
					float diffX = mLastP.x - ev.getRawX();
					if(Math.abs(diffX) > 10 || Math.abs(getScrollX())>10){
						//Keep the parent from taking over the horizontal drag
						getParent().requestDisallowInterceptTouchEvent(true);
					}
                    if(Math.abs(diffX) > mScaleTouchSlop){
                        isUnMoved = false;
                    }
					//Slide to display a margin is actually to let the internal View slide a certain distance
					scrollBy((int) diffX, 0);
			        
					//Determine bounds maintain
					if(getScrollX() < 0){
						scrollTo(0, 0);
					}
					if(getScrollX() > mRightMenuWidths){
						scrollTo(mRightMenuWidths, 0);
					}
					mLastP.set(ev.getRawX(), ev.getRawY());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				  if (Math.abs(ev.getRawX() - mFirstP.x) > mScaleTouchSlop) {
					  	isUserSwiped = true;
		            }
				if(!isInterceptFlag){
					//The current real-time speed, the units in each second, this is the density related pixels
					verTracker.computeCurrentVelocity(1000, mMaxVelocity);
					//Obtain the current speed in the horizontal direction
					float xVelocity = verTracker.getXVelocity(mPointerId);
					//On a fast fling, expand when swiping left, otherwise close
					if (Math.abs(xVelocity) > 1000) {
	                    if (xVelocity < -1000) {
	                        smoothExpand();
	                    } else {
	                        smoothClose();
	                    }
	                }else{
	                	if (Math.abs(getScrollX()) > mLimit) {
	                        smoothExpand();
	                    }else {
	                    	smoothClose();
	                    }
	                }
				}
				if (mVelocityTracker != null) {
	                mVelocityTracker.clear();
	                mVelocityTracker.recycle();
	                mVelocityTracker = null;
	            }
				break;
		}
        return super.dispatchTouchEvent(ev);
    }
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
        boolean intercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (getScrollX() > mScaleTouchSlop && ev.getX() < getWidth() - getScrollX()) {
                    if (isUnMoved) {//was not slid in the event like an action_down, action_up
                        smoothClose();
                    }
                    intercept = true;
                } else if (isUserSwiped) {
                    intercept = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getRawX() - mFirstP.x) > mScaleTouchSlop) {
                    intercept = true;
                }
                break;
            default:
                break;
        }
        if(isInterceptFlag) {
        	intercept = true;
        }
        return intercept ? true : super.onInterceptTouchEvent(ev);
    }

	
	@Override
	protected void onDetachedFromWindow() {
		//Close the menu
		if(this == mViewCache){
			mViewCache.smoothClose();
			mViewCache = null;
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Open the menu with an animation
	 */
	public void smoothExpand(){
		if(isAgreeSwipe){
			mViewCache = SwipeItemLayout.this;
			if(mContentView != null)
				mContentView.setLongClickable(false);
			cancelAnim();
			mExpandAnim = ValueAnimator.ofInt(getScrollX(), mRightMenuWidths);
			mExpandAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollTo((Integer) animation.getAnimatedValue(), 0);
				}
			});
			mExpandAnim.setInterpolator(new OvershootInterpolator());
			mExpandAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					isExpand = true;
				}
			});
			mExpandAnim.setDuration(300).start();
		}
	}
	
	public void smoothClose() {
		if(isAgreeSwipe){
			mViewCache = null;
			if(mContentView != null)
				mContentView.setLongClickable(true);
			cancelAnim();
			mCloseAnim = ValueAnimator.ofInt(getScrollX(), 0);
			mCloseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollTo((Integer) animation.getAnimatedValue(), 0);
				}
			});
			mCloseAnim.setInterpolator(new AccelerateInterpolator());
			mCloseAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					isExpand = false;
				}
			});
			mCloseAnim.setDuration(300).start();
		}
    }
	
	private void cancelAnim() {
		if (mCloseAnim != null && mCloseAnim.isRunning()){
			mCloseAnim.cancel();
		}
		if (mExpandAnim != null && mExpandAnim.isRunning()){
			mExpandAnim.cancel();
		}
	}
	
	/**
	 * Close this menu at once, without animation, if it is the open one
	 */
	public void quickClose() {
		if (this == mViewCache){
			cancelAnim();
			mViewCache.scrollTo(0, 0);
			mViewCache = null;
		}
	}
}
