/*
 * Paints a shelf bitmap behind the grid's children just before they are drawn, lining its rows up
 * with the first visible child so the shelves move with the books as the grid scrolls. Without a
 * bitmap the grid draws as usual.
 */
package com.elvito.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.elvito.palmreader.R;

/**
 * The shelf grid: its shelf panel (attribute shelfBackground) is tiled behind the rows, one
 * panel row per row of books, stretched to the row's height, over the whole view.
 */
public class ShelvesView extends GridView {

	private Bitmap mShelfBackground;

	public ShelvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelvesView);
		// 0 means the attribute is absent, and no shelf is drawn.
		int resId = a.getResourceId(R.styleable.ShelvesView_shelfBackground, 0);
		a.recycle();
		if (resId != 0) {
			mShelfBackground = BitmapFactory.decodeResource(getResources(), resId);
		}
	}

	public void setShelfBackground(int resId) {
		mShelfBackground = BitmapFactory.decodeResource(getResources(), resId);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mShelfBackground != null) {
			View first = getChildAt(0);
			int top = first == null ? 0 : first.getTop();
			// With no children, the bitmap's own height serves as the row height and tiling starts
			// at 0.
			int rowHeight = first == null ? mShelfBackground.getHeight() : first.getHeight();
			int tileWidth = mShelfBackground.getWidth();
			if (rowHeight > 0 && tileWidth > 0) {
				// Steps the start up by whole rows until it is at or above the top edge, keeping
				// the pattern aligned: a first child at top 50 with rows of 120 starts tiling at
				// -70.
				while (top > 0) {
					top -= rowHeight;
				}
				for (int y = top; y < getHeight(); y += rowHeight) {
					for (int x = 0; x < getWidth(); x += tileWidth) {
						// Each tile is stretched to tileWidth by rowHeight, so only its height can
						// differ from the bitmap's own.
						canvas.drawBitmap(mShelfBackground, null,
								new Rect(x, y, x + tileWidth, y + rowHeight), null);
					}
				}
			}
		}
		// Called after the shelf is painted so the books sit on top.
		super.dispatchDraw(canvas);
	}
}
