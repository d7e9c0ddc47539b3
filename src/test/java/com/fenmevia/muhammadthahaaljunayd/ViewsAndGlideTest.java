/*
 * Runs under Robolectric and checks three pieces of the app. AspectRatioImageView should size
 * itself from a 100 x 50 drawable under several measure specs. DetachingRecyclerView should let go
 * of its adapter once it is removed from its parent. The single Glide module listed in the
 * manifest should ask for ARGB_8888 decoding. The image and measure helpers build a view from
 * attributes and reduce a measure pass to a "WxH" string, so each case fits in one assertion.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {
    private final Activity activity = Robolectric.setupActivity(MainActivity.class);

    /** A view for a 100 x 50 image. */
    private AspectRatioImageView image(String scale, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, scale);
        // A width ratio always comes with a reference view named by @id/recycler, which the last
        // case of the first test provides as the view's parent.
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void theImageViewTakesItsSizeFromTheDrawable() {
        int exactly200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // With scale width, the exact 200 px width is kept and the height follows the drawable's
        // 2:1 shape (200 / 2 = 100). With scale height, a height of 200 gives a width of 400,
        // which stays within the 1000 limit.
        assertEquals("200x100", measure(image("width", null), exactly200, upTo1000));
        assertEquals("400x200", measure(image("height", null), upTo1000, exactly200));
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // With both flags and an exact 300 x 300 spec, the width wins and the height follows it
        // (300 / 2 = 150).
        assertEquals("300x150", measure(image("width|height", null), exactly300, exactly300));

        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = image("width", "0.5");
        reference.addView(capped);
        // The exact 1000 width alone would give 500 high. The expected 100 matches half of the
        // reference view's 400 width, halved again for the 2:1 drawable.
        assertEquals("1000x100", measure(capped, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), upTo1000));
    }

    @Test
    public void theListDropsItsAdapterWhenItLeavesTheWindow() {
        FrameLayout root = new FrameLayout(activity);
        // The root must be the activity's content view so the list is attached to a window, which
        // lets the later removal count as leaving it.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, index -> { }, null, null, R.layout.audio_list_row_audio90218));
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleThatDecodesArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(activity).parse();
        // Exactly one module must be declared in the merged manifest, so adding a second one fails
        // this check.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(activity);
        modules.get(0).applyOptions(activity, builder);
        // decodeFormat is read by reflection because GlideBuilder keeps it in a private field.
        // getDeclaredField throws NoSuchFieldException if no field has that name.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
