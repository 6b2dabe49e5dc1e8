/*
 * Draws an upload progress bar: a light grey track, a coloured fill proportional to mProgress, and
 * at the right edge either a percentage label or, at exactly 100, a green completion icon.
 * onLayout computes the track endpoints and icon bounds from the view size, and draw reads them,
 * so drawing depends on a layout pass having run first. setProgress stores the value and schedules
 * a redraw on the next animation frame.
 */
package com.milera.hellorf.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.okandroid.boot.util.DimenUtil;
import com.milera.hellorf.R;

/**
 * 上传当前的进度
 */
public class UploadProgressView extends View {

    private int mProgressColorBackground = 0xFFF4F4F4;
    /**
     * The fill is green when progress is 100 or more, and red otherwise.
     */
    private final int mColorComplete = 0xFF33CC33;
    private final int mColorGoing = 0xFFEA4335;

    private int mProgress;
    private Paint mProgressPaint;
    private Paint mProgressTextPaint;
    private Point mProgressPointBackgroundStart;
    private Point mProgressPointBackgroundEnd;
    /**
     * Space reserved at the right for the percentage text or icon; the track ends this far from
     * the right edge.
     */
    private int mRightWidth;
    private Drawable mDrawableComplete;
    private int mDrawableCompleteSize;

    public UploadProgressView(Context context) {
        super(context);
        init();
    }

    public UploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UploadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UploadProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        mRightWidth = DimenUtil.dp2px(36);
        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        // Uses a 6dp stroke with round caps; the 3dp start inset set in onLayout equals half this
        // width, so the rounded left cap reaches exactly x=0.
        mProgressPaint.setStrokeWidth(DimenUtil.dp2px(6));
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setStrokeJoin(Paint.Join.ROUND);
        mProgressTextPaint = new Paint();
        mProgressTextPaint.setAntiAlias(true);
        mProgressTextPaint.setTextSize(DimenUtil.sp2px(12));
        mProgressTextPaint.setColor(0xFF666666);
        mDrawableCompleteSize = DimenUtil.dp2px(16);
        mDrawableComplete = ContextCompat.getDrawable(getContext(), R.drawable.hellorf_ic_progress_complete_green);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getWidth();
        final int height = getHeight();
        // The track runs along the vertical centre line.
        int y = height / 2;
        mProgressPointBackgroundStart = new Point(DimenUtil.dp2px(3), y);
        mProgressPointBackgroundEnd = new Point(width - mRightWidth, y);
        // The icon is a 16dp square flush with the right edge and centred vertically, e.g. height
        // 40 and size 16 gives top 12 and bottom 28.
        mDrawableComplete.setBounds(width - mDrawableCompleteSize, (height - mDrawableCompleteSize) / 2,
                width, (height - mDrawableCompleteSize) / 2 + mDrawableCompleteSize);
    }

    /**
     * 设置当前的进度
     * @param progress 值域 0~100
     */
    public void setProgress(int progress) {
        mProgress = progress;
        // The invalidation is posted rather than immediate, so this may be called off the UI
        // thread; the value is stored as given.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // 划线
        if(mProgressPointBackgroundEnd.x > mProgressPointBackgroundStart.x){
            mProgressPaint.setColor(mProgressColorBackground);
            canvas.drawLine(mProgressPointBackgroundStart.x, mProgressPointBackgroundStart.y,
                    mProgressPointBackgroundEnd.x, mProgressPointBackgroundEnd.y, mProgressPaint);
            mProgressPaint.setColor(mProgress >= 100 ? mColorComplete : mColorGoing);
            // The fill length scales linearly, e.g. a 200px track at progress 45 gives 200*45/100f
            // = 90px.
            final float value = (mProgressPointBackgroundEnd.x - mProgressPointBackgroundStart.x) * mProgress / 100f;
            canvas.drawLine(mProgressPointBackgroundStart.x, mProgressPointBackgroundStart.y,
                    mProgressPointBackgroundStart.x + value, mProgressPointBackgroundEnd.y, mProgressPaint);
        }

        // 百分比或者完成图标
        if(mProgress == 100){
            mDrawableComplete.draw(canvas);
        }else {
            String text = mProgress + "%";
            final float textWidth = mProgressTextPaint.measureText(text);
            final Paint.FontMetrics fm = mProgressTextPaint.getFontMetrics();
            final float fontH = fm.descent - fm.ascent;
            // The text is right-aligned to the view edge, and its baseline centres the text box
            // vertically, e.g. height 40, ascent -11 and descent 3 give (40-14)/2 + 11 = 24.
            canvas.drawText(text, getWidth() - textWidth, (getHeight() - fontH) / 2f - fm.ascent, mProgressTextPaint);
        }
    }

}
