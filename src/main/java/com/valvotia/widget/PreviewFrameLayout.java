/*
 * Sizes its one child, with id frame, to the largest 4:3 box that fits, then centers it. The
 * child's padding is subtracted before the fit and added back after, so the area inside the
 * padding keeps the exact ratio. The constructor casts its context to Activity to read display
 * metrics, so it needs an Activity context.
 */
package com.valvotia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The layout that contains the camera preview. It gives the preview a fixed
 * aspect ratio and centers it.
 * 
 * 实现预览控件布局(FrameLayout)的中间，并设置尺寸(宽高比例为4：3),
 */
public class PreviewFrameLayout extends ViewGroup {
	private FrameLayout frame;
	private double aspectRatio = (4.0 / 3.0);// 默认宽高比例为4：3；
	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	
	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
	}
	
	@Override
	protected void onFinishInflate() {
		this.frame = (FrameLayout) findViewById(R.id.frame);
		// Fails during inflation when the required child is absent, rather than letting onLayout
		// use a null frame.
		if (this.frame == null) {
			throw new IllegalStateException("must provide child with id as \"frame\"");
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		//width、height表示相机预览窗口（宽、高）；
		int width = getWidth();// 窗体宽度；
		int height = getHeight();
		FrameLayout frameFL = this.frame;

		int _h = frameFL.getPaddingLeft() + frameFL.getPaddingRight();
		int _v = frameFL.getPaddingTop() + frameFL.getPaddingBottom();
		int previewHeight = height - _v;
		int previewWidth = width - _h;
		int lastHeight = previewHeight;
		int lastWidth = previewWidth;
		
		// aspectRatio = 4 : 3
		if (lastWidth > previewHeight * aspectRatio) {
			lastWidth = (int) ((lastHeight * aspectRatio) + 0.5);
		} else {
			lastHeight = (int) ((lastWidth / aspectRatio) + 0.5);
		}
		
		lastHeight += _v; // 窗口实际尺寸；
		lastWidth += _h;

		int x = (right - left - lastWidth) / 2; // left
		int y = (bottom - top - lastHeight) / 2; // top

		// Measured with EXACTLY specs before layout, so the frame's own children are sized to the
		// fitted box.
		this.frame.measure(MeasureSpec.makeMeasureSpec(lastWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(lastHeight, MeasureSpec.EXACTLY));
		// Child positions are relative to this view, hence right - left and bottom - top, with
		// equal insets on opposite sides.
		this.frame.layout(x, y, right - left - x, bottom - top - y);
	}
}
