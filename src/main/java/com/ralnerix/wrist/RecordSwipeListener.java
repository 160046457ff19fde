/*
 * Turns horizontal swipes on the record screen into page flips. It moves the indicator dot, sets
 * the fragment's mode and refreshes the list.
 */
package com.ralnerix.wrist;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

final class RecordSwipeListener implements View.OnTouchListener {
    final RecordFragment fragment;

    RecordSwipeListener(RecordFragment recordFragment) {
        this.fragment = recordFragment;
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i = 0;
        // Down is consumed and records the start point; moves and other events return false.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.fragment.touchDownX = motionEvent.getX();
            i = 1;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.fragment.touchUpX = motionEvent.getX();
            // A tap or a drag of 100 px or less flips no page, so mode and the dot stay.
            if (Math.abs(this.fragment.touchUpX - this.fragment.touchDownX) <= 100.0f) {
                return true;
            }
            int displayedChild = this.fragment.pageFlipper.getDisplayedChild();
            RecordFragment recordFragment = this.fragment;
            // wrap around to the first page after the last one
            if (displayedChild + 1 != this.fragment.pageFlipper.getChildCount()) {
                // With 3 pages, child 0 gives mode 1 and child 2 gives mode 0.
                i = displayedChild + 1;
            }
            recordFragment.mode = i;
            if (this.fragment.currentIndicator != null) {
                this.fragment.currentIndicator.setImageResource(R.drawable.stats_indicator);
            }
            ImageView imageView = (ImageView) this.fragment.indicatorLayout.getChildAt(this.fragment.mode);
            imageView.setImageResource(R.drawable.stats_indicator_filled);
            this.fragment.currentIndicator = imageView;
            // A drag from x=150 to x=300 (150 px right) shows the previous page; from 300 to 150
            // it shows the next.
            if (this.fragment.touchUpX - this.fragment.touchDownX > 100.0f) {
                this.fragment.pageFlipper.setInAnimation(AnimationUtils.loadAnimation(this.fragment.activity, android.R.anim.slide_in_left));
                this.fragment.pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.fragment.activity, android.R.anim.slide_out_right));
                this.fragment.pageFlipper.showPrevious();
            } else if (this.fragment.touchDownX - this.fragment.touchUpX > 100.0f) {
                this.fragment.pageFlipper.setInAnimation(AnimationUtils.loadAnimation(this.fragment.activity, R.anim.slide_in_right));
                this.fragment.pageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.fragment.activity, R.anim.slide_out_left));
                this.fragment.pageFlipper.showNext();
            }
            Log.e("RecordNewFragment", "curType:" + this.fragment.mode);
            // The list is refreshed for mode, the page that the flip shows.
            this.fragment.refreshList(this.fragment.mode);
            i = 1;
        }
        return i != 0;
    }

}
