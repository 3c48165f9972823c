package com.mivorio.dev571588.app662278;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel and keeps alpha and full colour depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
