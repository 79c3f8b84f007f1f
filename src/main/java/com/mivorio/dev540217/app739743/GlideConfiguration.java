/*
 * Hooks into Glide's module setup to make bitmaps decode preferring the 32-bit ARGB_8888 format,
 * which keeps alpha, and registers no extra components.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
