/*
 * Builds AspectRatioImageView under Robolectric from an attribute set and a 200x100 bitmap
 * drawable (a 2:1 ratio), measures it with AT_MOST specs and checks the measured size against that
 * ratio.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sized from its layout attributes and a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * more holds pairs: an attribute id as a decimal string, then its value; adjust is always set.
     */
    private AspectRatioImageView view(String adjust, String... more) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2) {
            builder.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view choose any size up to the bounds, so the asserts show what it
        // picked.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void eachFlagSizesFromTheDrawable() {
        // Both flags in 300x300: the width takes the full 300 and the height follows the ratio,
        // 300 * 100 / 200 = 150.
        AspectRatioImageView both = view("width|height");
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Width only: 400 wide gives 400 / 2 = 200 high, well inside the 1000 bound.
        AspectRatioImageView byWidth = view("width");
        measure(byWidth, 400, 1000);
        assertEquals(200, byWidth.getMeasuredHeight());

        // Height only: 50 high gives 50 * 2 = 100 wide.
        AspectRatioImageView byHeight = view("height");
        measure(byHeight, 1000, 50);
        assertEquals(100, byHeight.getMeasuredWidth());
    }

    @Test
    public void ratioOfAnAncestorCapsTheSize() {
        // The cap is half the width of the ancestor with id recycler: 0.5 * 200 = 100 wide, hence
        // 50 high, both below the 300x300 bound.
        AspectRatioImageView view = view("width|height",
                String.valueOf(R.attr.relativeTo), "@id/recycler", String.valueOf(R.attr.widthRatio), "0.5");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 1000));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view sits two levels below that ancestor, so the relativeTo lookup must reach past
        // the direct parent.
        ancestor.addView(parent);
        parent.addView(view);
        measure(view, 300, 300);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
