/*
 * Checks how AspectRatioImageView sizes itself inside a frame that it names as its reference view.
 * Each test builds a fresh view from attributes set in code and gives it a 100 x 50 drawable and a
 * 400 x 400 parent. It then measures the view with exact specs of 300 wide and a chosen height.
 */
package com.albetro.QosidahLengkap;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Measures a view for a 100 x 50 drawable in a space 300 wide, inside a 400 x 400 frame with the id recycler. */
    private View measured(String adjust, String widthRatio, int height) {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(app);
        frame.setId(R.id.recycler);
        // The frame's size comes only from these layout params, since the frame itself is never
        // measured.
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        frame.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void bothSidesScaleTheDrawableIntoTheSpaceLimitedByTheReferenceView() {
        // Ratio 0.5 of the 400-wide reference caps the width at 200, and the 2:1 drawable then
        // scales to 200 x 100.
        View view = measured("width|height", "0.5", 300); // at most 200 wide
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // Ratio 1 allows 400, so the 300-wide space is the limit instead: 300 x 150.
        view = measured("width|height", "1", 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void adjustingTheWidthDerivesTheHeightFromIt() {
        View view = measured("width", "1", 90); // both sides would fit it into 180 x 90
        // Only the width is adjusted, so it keeps the full 300 and the height follows the 2:1
        // drawable as 150, ignoring the 90 offered.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
