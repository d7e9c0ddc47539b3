package com.fenmevia.muhammadthahaaljunayd;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format field of the builder is changed.
     */
    @Override
    public final void a(f_2 builder) {
        // Always decode images as 32-bit ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
