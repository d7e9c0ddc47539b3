package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * Only the decode format field of the builder is changed.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Always decode images as 32-bit ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Glide's own components are kept as they are.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}
