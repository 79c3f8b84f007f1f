package com.mivorio.dev540217.app739743;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
        // Decode images with full ARGB_8888 colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
