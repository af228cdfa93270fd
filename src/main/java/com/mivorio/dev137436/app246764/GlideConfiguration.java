package com.mivorio.dev137436.app246764;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 options) {
		// PREFER_ARGB_8888 uses four bytes per pixel, twice RGB_565.
		options.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
