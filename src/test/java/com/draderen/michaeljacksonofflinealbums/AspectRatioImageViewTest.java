/*
 * Checks how AspectRatioImageView measures itself. Each view gets fit, relativeViewId and
 * widthRatio from a built attribute set and a 200x100 drawable (width twice the height). It sits
 * inside a FrameLayout whose id is album. The assertions compare the measured size with the size
 * worked out from the drawable's ratio, the fit flags, the measure specs and the ancestor's width
 * fraction. A last case attaches a view whose named ancestor does not exist.
 */
package com.draderen.michaeljacksonofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView keeps its drawable's aspect ratio by its fit flags, within the given
 * fractions of its relativeViewId ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a view for a 200x100 drawable inside a 400x1000 ancestor with the album's id. */
    private AspectRatioImageView measure(String fit, String widthRatio, int widthSpec, int heightSpec) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, fit)
            .addAttribute(R.attr.relativeViewId, "@id/album")
            .addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.album);
        // The ancestor is never measured or laid out, so its 400x1000 size is available only
        // through these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitKeepsTheDrawablesRatio() {
        // With width fit, the exact 300 width is kept and the height follows the 2:1 ratio: 300 /
        // 2 = 150, ignoring the exact 40.
        AspectRatioImageView byWidth = measure("width", "1.0", exactly(300), exactly(40));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // With height fit, height 120 gives width 120 * 2 = 240, ignoring the exact 500.
        AspectRatioImageView byHeight = measure("height", "1.0", exactly(500), exactly(120));
        assertEquals(240, byHeight.getMeasuredWidth());
        assertEquals(120, byHeight.getMeasuredHeight());

        // Fitting both inside 300x100: full width would need 150 in height, more than 100, so
        // height limits the size to 200x100.
        AspectRatioImageView inside = measure("width|height", "1.0", exactly(300), exactly(100));
        assertEquals(200, inside.getMeasuredWidth());
        assertEquals(100, inside.getMeasuredHeight());

        // An unspecified height places no bound, so width alone decides: 300 wide gives 150 high.
        AspectRatioImageView scrolled = measure("width|height", "1.0", exactly(300),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void theAncestorRatioBoundsTheSize() {
        // A ratio of 0.5 of the ancestor's 400 gives a width bound of 200. In the 300x300 box,
        // that gives 200 wide and, at 2:1, 100 high.
        AspectRatioImageView view = measure("width|height", "0.5", exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAttachedViewWithNoSuchAncestorKeepsItsSpec() {
        // Set as the activity's content, this view has no ancestor with the tracks id, so it keeps
        // the exact 300 width it is given.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.relativeViewId, "@id/tracks")
            .addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(exactly(300), exactly(100));
        assertEquals(300, view.getMeasuredWidth());
    }
}
