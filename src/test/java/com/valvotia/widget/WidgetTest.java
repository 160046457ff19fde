/*
 * Checks three views from the widget package in a Robolectric activity with native graphics.
 * Layout is done by hand with fixed sizes: the badge's placement and drawn colours, the preview
 * layout's 4:3 centred child at several sizes, and the sync dialog's texts and its closing on OK.
 */
package com.valvotia.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void badgeShowsItsTextOnARedBadgeAtTheTopRight() {
		FrameLayout parent = new FrameLayout(activity);
		BadgeView badge = new BadgeView(activity);
		badge.setText("12");
		parent.addView(badge);
		activity.setContentView(parent);
		// Measuring and laying out by hand at 200 by 100 fixes the positions: a right edge of 195
		// and a top of 5 put the badge 5 pixels from the parent's top-right corner.
		parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 200, 100);
		assertTrue(badge.isShown());
		assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) badge.getLayoutParams()).gravity);
		assertEquals(195, badge.getRight());
		assertEquals(5, badge.getTop());

		Bitmap bitmap = Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888);
		badge.draw(new Canvas(bitmap));
		// The pixel two in from the left edge, halfway down, is red with alpha 0xCC; at least one
		// pure white pixel elsewhere is taken as the drawn text.
		assertEquals(0xCCFF0000, bitmap.getPixel(2, badge.getHeight() / 2));
		int white = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == Color.WHITE) white++;
		assertTrue(white > 0);
	}

	/**
	 * 4·h = 3·w means width to height is 4:3, and equal margins on both sides mean the frame is
	 * centred; the checks use integers, so an odd leftover pixel would fail.
	 */
	static void assertFrame(PreviewFrameLayout preview, View frame, int l, int t, int r, int b) {
		preview.layout(l, t, r, b);
		int w = frame.getWidth(), h = frame.getHeight();
		assertEquals(4 * h, 3 * w);
		assertEquals(preview.getWidth() - w, 2 * frame.getLeft());
		assertEquals(preview.getHeight() - h, 2 * frame.getTop());
	}

	@Test
	public void previewFrameIsLaidOutAt4To3AndCentred() {
		PreviewFrameLayout preview = new PreviewFrameLayout(activity, null);
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(R.id.frame);
		preview.addView(frame);
		// The child gets R.id.frame first, and onFinishInflate is called by hand because no
		// inflater builds this view.
		preview.onFinishInflate();
		// 1000 by 600 is limited by height: 800 by 600 with a left margin of 100. 600 by 600 is
		// limited by width: 600 by 450 with a top margin of 75. The offset layout checks that
		// positions stay relative to the preview.
		assertFrame(preview, frame, 0, 0, 1000, 600);
		assertEquals(800, frame.getWidth());
		assertFrame(preview, frame, 0, 0, 600, 600);
		assertEquals(600, frame.getWidth());
		assertFrame(preview, frame, 100, 50, 1100, 650);
	}

	@Test
	public void syncDialogShowsItsTextsAndCloses() {
		SyncDataDialog dialog = new SyncDataDialog(activity);
		dialog.show();
		assertEquals("Sync data", ((TextView) dialog.findViewById(R.id.prompt_title)).getText().toString());
		assertEquals("Keep the band near the phone while it syncs.", ((TextView) dialog.findViewById(R.id.prompt_message)).getText().toString());
		TextView ok = (TextView) dialog.findViewById(R.id.prompt_dismiss);
		assertEquals("OK", ok.getText().toString());
		// Clicking OK must dismiss the dialog.
		ok.performClick();
		assertFalse(dialog.isShowing());
	}
}
