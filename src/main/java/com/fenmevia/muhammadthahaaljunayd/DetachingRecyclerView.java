/*
 * A RecyclerView that lets go of its adapter when it is taken off its window, so the adapter and
 * its views are not kept alive by a detached list.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the adapter and recycles the existing child views; this
        // runs after the superclass has finished its own detach work.
        this.swapAdapter(null, true);
    }

}
