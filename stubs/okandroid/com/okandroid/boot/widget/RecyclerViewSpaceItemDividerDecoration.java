// Stand-in for okandroid's RecyclerViewSpaceItemDividerDecoration: coloured gaps between items.
package com.okandroid.boot.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewSpaceItemDividerDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;
    private final int mInset;
    private final boolean mVertical;
    private final Paint mPaint = new Paint();

    public RecyclerViewSpaceItemDividerDecoration(int space, int inset, int orientation, int color) {
        mSpace = space;
        mInset = inset;
        mVertical = orientation == RecyclerView.VERTICAL;
        mPaint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) <= 0) {
            return;
        }
        if (mVertical) {
            outRect.top = mSpace;
        } else {
            outRect.left = mSpace;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) <= 0) {
                continue;
            }
            if (mVertical) {
                c.drawRect(parent.getPaddingLeft() + mInset, child.getTop() - mSpace,
                        parent.getWidth() - parent.getPaddingRight() - mInset, child.getTop(), mPaint);
            } else {
                c.drawRect(child.getLeft() - mSpace, parent.getPaddingTop() + mInset,
                        child.getLeft(), parent.getHeight() - parent.getPaddingBottom() - mInset, mPaint);
            }
        }
    }
}
