/*
 * Shows a small text badge: bold white text on a filled, rounded rectangle, padded on both sides
 * and sized to its text. The constructor does all the setup in one pass. It sets defaults for
 * placement, margins and color, styles the text and builds the fade animations. It then attaches a
 * background and FrameLayout layout parameters, whose gravity and margins place the badge in a
 * corner or the center of its parent. isShown reports the class's own visible flag, which
 * construction sets.
 */
package com.valvotia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A simple class for displaying a red rounded badge containing a number or other text on a view.
 *
 */
public class BadgeView extends TextView
{

    /** alignment of the badge */
	private static final int POSITION_TOP_LEFT = 1;
	private static final int POSITION_TOP_RIGHT = 2;
	private static final int POSITION_BOTTOM_LEFT = 3;
	private static final int POSITION_BOTTOM_RIGHT = 4;
	private static final int POSITION_CENTER = 5;
	private static final int POSITION_RIGHT_CENTER = 6;

	/**
	 * Parsed once when the class loads and copied into badgeColor by the constructor, so it
	 * decides the fill of every default background.
	 */
	private static final int BADGE_COLOR = Color.parseColor("#CCFF0000");

	private Context context;
	private View anchorView; // view that the badge is anchored to
	private int tabIndex; // for badging TabWidget instances
	private int position; // position, i.e. top right, bottom left, etc.
	private int verticalMargin, horizontalMargin; // margin of the badge within the parent, default is 5 dip
	private ShapeDrawable background; // the background of the badge, default is a red rounded rectangle
	/**
	 * Read by getDefaultBackground when it builds the paint, so it must be assigned before that
	 * method runs, as the constructor does.
	 */
	private int badgeColor;
	private boolean visible; // if the badge is currently visible

	/**
	 * Static and shared by all instances; each constructor call builds a new pair and overwrites
	 * the previous one.
	 */
	private static Animation showAnimation, hideAnimation;


	public BadgeView(Context context)
	{
	    // Starts from the theme's normal text view style, which the badge styling then overrides
	    // for typeface, padding and color.
	    this(context, null, android.R.attr.textViewStyle);
	}

    /**
     * Constructor -
     * create a new BadgeView instance.
     *
     * @param context
     *            context for this view.
     * @param attrs
     *            the attributes of the view.
     * @param defStyle
     *            the default style attribute.
     *
     */
    public BadgeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

        anchorView = null;
        tabIndex = 0;
        position = POSITION_TOP_RIGHT;
        horizontalMargin = dipToPx(5);
        verticalMargin = horizontalMargin;
        badgeColor = BADGE_COLOR;

        setTypeface(Typeface.DEFAULT_BOLD);
        int paddingPixels = dipToPx(5);
        // Vertical padding is zero, so the badge height comes from the text line alone; the 5 dip
        // on each side adds room inside the rounded corners.
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setTextColor(Color.WHITE);

        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        showAnimation.setDuration(200);

        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setInterpolator(new AccelerateInterpolator());
        hideAnimation.setDuration(200);

        visible = false;

        if (this.anchorView != null) {
            View anchor = this.anchorView;

            ViewGroup.LayoutParams params = anchor.getLayoutParams();
            ViewParent container = anchor.getParent();
            FrameLayout badgeContainer = new FrameLayout(this.context);

            if (anchor instanceof TabWidget) {
                this.anchorView = ((TabWidget) anchor).getChildTabViewAt(tabIndex);
                ((ViewGroup) this.anchorView).addView(badgeContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                setVisibility(View.GONE);
                badgeContainer.addView(this);
            } else {
                ViewGroup group = (ViewGroup) container;
                int index = group.indexOfChild(anchor);
                group.removeView(anchor);
                group.addView(badgeContainer, index, params);
                badgeContainer.addView(anchor);
                setVisibility(View.GONE);
                badgeContainer.addView(this);
                group.invalidate();
            }
        }

        else {
            // A background supplied by attrs or the style is kept; only a view with no background
            // gets the rounded default, which is built once and cached in the background field.
            if (getBackground() == null) {
                if (background == null) {
                    background = getDefaultBackground();
                }
                setBackground(background);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.WRAP_CONTENT,
            		FrameLayout.LayoutParams.WRAP_CONTENT);
            // Each case pairs a gravity with margins on the edges that gravity touches. With the
            // default POSITION_TOP_RIGHT, the badge sits 5 dip below the top and 5 dip in from the
            // right edge. An unmatched position keeps the new params' default gravity and zero
            // margins.
            switch (position) {
                case POSITION_TOP_LEFT:
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    params.setMargins(horizontalMargin, verticalMargin, 0, 0);
                    break;
                case POSITION_TOP_RIGHT:
                    params.gravity = Gravity.RIGHT | Gravity.TOP;
                    params.setMargins(0, verticalMargin, horizontalMargin, 0);
                    break;
                case POSITION_BOTTOM_LEFT:
                    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    params.setMargins(horizontalMargin, 0, 0, verticalMargin);
                    break;
                case POSITION_BOTTOM_RIGHT:
                    params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    params.setMargins(0, 0, horizontalMargin, verticalMargin);
                    break;
                case POSITION_CENTER:
                    params.gravity = Gravity.CENTER;
                    params.setMargins(0, 0, 0, 0);
                    break;
                case POSITION_RIGHT_CENTER:
                	params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                	params.setMargins(0, 0, horizontalMargin, verticalMargin);
                	break;
            }

            // A FrameLayout parent reads the gravity and margins from these params when it lays
            // the badge out.
            setLayoutParams(params);
            setVisibility(View.VISIBLE);
            visible = true;
        }
    }


    /**
     * Builds a new drawable each call, so a later change to badgeColor does not recolor one
     * already built.
     */
    private ShapeDrawable getDefaultBackground ()
	{
        int r = dipToPx(8);
        // RoundRectShape takes an x and a y radius for each corner, hence eight equal values for
        // four corners.
        float[] outerR = new float[]{r, r, r, r, r, r, r, r}; // top-left, top-right,
        // bottom-right, bottom-left

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        // With no inset and no inner radii, the shape is fully filled rather than a ring.
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(badgeColor);
        return drawable;
	}



    /**
     * Converts dip to pixels with the display density and truncates toward zero: 5 dip at density
     * 1.5 gives 7.5, stored as 7 px, and at density 2.0 gives 10 px.
     */
    private int dipToPx (int dip)
	{
	    Resources r = getResources();
	    int px = (int) TypedValue.applyDimension(
	        TypedValue.COMPLEX_UNIT_DIP,
	        dip, 
	        r.getDisplayMetrics()
	    );

	   return px;
	}


    /**
     * Returns only this class's flag, not the framework's check that every ancestor is visible and
     * attached to a window.
     */
    @Override
    public boolean isShown ()
    {
        return visible;
    }
}
