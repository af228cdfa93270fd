/*
 * Extends RecyclerView so that, once the view leaves its window, its adapter is replaced by none.
 * The three constructors only pass their arguments to the framework's matching ones.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that swaps in a null adapter when it is detached.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the framework's own detach handling. Passing true also removes and recycles
		// the child views the old adapter had bound.
		swapAdapter(null, true);
	}
}
