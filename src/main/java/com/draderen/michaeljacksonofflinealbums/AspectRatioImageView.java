package com.draderen.michaeljacksonofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView whose measured size can follow the aspect ratio of its drawable.
 * <p>
 * If relativeViewId is specified, and if widthRatio or heightRatio is not 1.0,
 * those ratios are used to further constrain the measured width and height to
 * not exceed the given fractions of the width and height of the ancestor view
 * with that id. This allows the image view to grow to fill available space
 * without overlapping other views.
 * <p>
 * If fit is set to width, the width is kept and the height is calculated from
 * the drawable's intrinsic aspect ratio. If fit is set to height, the height is
 * kept and the width is calculated. If both are set, the drawable is scaled to
 * fit inside the available space while keeping its aspect ratio. Otherwise the
 * measuring is left to the ImageView base class.
 */
public class AspectRatioImageView extends ImageView {

    private final double heightRatio;
    private final double widthRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int relativeViewId;

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);

        // Obtain styled user-specified attributes, or use defaults
        TypedArray a = context.obtainStyledAttributes (
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a set of flags: 1 = width, 2 = height
        this.fitWidth = (a.getInt (R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        // Both flags come from the same integer, so a fit value of 3 sets fitWidth and fitHeight
        // together.
        this.fitHeight = (a.getInt (R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no ancestor id was given, and then the ancestor constraint in onMeasure is
        // skipped.
        this.relativeViewId = a.getResourceId (R.styleable.AspectRatioImageView_relativeViewId, View.NO_ID);
        this.widthRatio = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle ();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode (widthMeasureSpec);
        int heightMode = MeasureSpec.getMode (heightMeasureSpec);
        int widthSize = MeasureSpec.getSize (widthMeasureSpec);
        int heightSize = MeasureSpec.getSize (heightMeasureSpec);

        double bestFitWidth;
        double bestFitHeight;
        int padWidth = getPaddingLeft () + getPaddingRight ();
        int padHeight = getPaddingTop () + getPaddingBottom ();
        double bestFitRatio;
        double minAdjacentParentWidth;
        double minAdjacentParentHeight;
        double adjustedHeight;
        double adjustedWidth;

        // The available content size is the spec size minus padding. Padding is added back below
        // when the exact specs are built.
        bestFitWidth = MeasureSpec.getSize (widthMeasureSpec) - padWidth;
        bestFitHeight = MeasureSpec.getSize (heightMeasureSpec) - padHeight;

        // The ancestor constraint is used only when an id was given and at least one ratio differs
        // from 1.0.
        if (relativeViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = this;
            // This walks up the view parents until the first ancestor with the matching id. The
            // loop ends at the root, whose parent is null or no View.
            while ((parent = parent.getParent () instanceof View
                    ? (View) parent.getParent () : null) != null) {
                if (parent.getId () == relativeViewId) {
                    View adjacentView = parent;
                    ViewGroup.LayoutParams params;
                    params = adjacentView.getLayoutParams ();
                    if (params != null) {
                        // A positive layout width is a fixed size and is preferred. Otherwise the
                        // ancestor's last measured width is used. For example, 600 * 0.5 - 20
                        // padding gives 280.
                        minAdjacentParentWidth = (params.width > 0 ? 
                                params.width : adjacentView.getMeasuredWidth ()) * widthRatio - padWidth;
                        minAdjacentParentHeight = (params.height > 0 ?
                                params.height : adjacentView.getMeasuredHeight ()) * heightRatio - padHeight;
                        // A non-positive result, such as an unmeasured ancestor, leaves the
                        // spec-derived size unchanged. The ancestor limit can only shrink the
                        // size, never enlarge it.
                        if (minAdjacentParentWidth > 0 && bestFitWidth > minAdjacentParentWidth) {
                            bestFitWidth = minAdjacentParentWidth;
                        }
                        if (minAdjacentParentHeight > 0 && bestFitHeight > minAdjacentParentHeight) {
                            bestFitHeight = minAdjacentParentHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable ();
        if (drawable != null) {
            if (fitWidth) {
                if (fitHeight) {
                    double iw = drawable.getIntrinsicWidth ();
                    double ih = drawable.getIntrinsicHeight ();
                    if (iw > 0 && ih > 0) {
                        // The smaller scale keeps the whole drawable inside both bounds. For
                        // example, a 300x200 box and a 100x100 drawable give min(3, 2) = 2, so the
                        // result is 200x200. An unspecified side, as in a scrolling container,
                        // is no bound, and the other side alone sets the scale.
                        bestFitRatio = heightMode == MeasureSpec.UNSPECIFIED
                                ? Math.abs (bestFitWidth / iw)
                                : widthMode == MeasureSpec.UNSPECIFIED
                                ? Math.abs (bestFitHeight / ih)
                                : Math.min (
                                Math.abs (bestFitWidth / iw), Math.abs (bestFitHeight / ih));
                        adjustedWidth = bestFitRatio * iw;
                        adjustedHeight = bestFitRatio * ih;
                        // The 0.5 rounds to the nearest pixel before truncation. The padding is
                        // added back so the content area matches the computed size.
                        super.onMeasure (MeasureSpec.makeMeasureSpec (
                                padWidth + (int) (adjustedWidth + 0.5), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec (
                                padHeight + (int) (adjustedHeight + 0.5), MeasureSpec.EXACTLY));
                        return;
                    }
                    else {
                        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                }
                else {
                    double iw = drawable.getIntrinsicWidth ();
                    // Height follows the drawable's aspect ratio
                    if (iw > 0) {
                        // Only the height is forced. The width spec passes through unchanged,
                        // while the height uses bestFitWidth, which may have been reduced by the
                        // ancestor limit.
                        super.onMeasure (widthMeasureSpec, MeasureSpec.makeMeasureSpec (
                                padHeight +
                                (int) (0.5 + bestFitWidth * drawable.getIntrinsicHeight () / iw),
                                MeasureSpec.EXACTLY));
                        return;
                    }
                    else {
                        // Cannot determine intrinsic drawable width, fall through
                        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                }
            }
            else if (fitHeight) {
                double iw = drawable.getIntrinsicWidth ();
                double ih = drawable.getIntrinsicHeight ();
                if (ih > 0) {
                    // Only the width is forced. iw may be -1 for drawables without an intrinsic
                    // size, which would give a non-positive width.
                    super.onMeasure (MeasureSpec.makeMeasureSpec (
                            padWidth + (int) (0.5 + bestFitHeight * iw / ih),
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                else {
                    // Cannot determine intrinsic drawable height, fall through
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else {
                super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        else {
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            return;
        }
    }

}
