/*
 * A LinearLayoutManager that lays out children exactly like its parent but survives an
 * IndexOutOfBoundsException raised during layout: the stack trace is printed and that layout pass
 * ends without rethrowing.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ExLinearLayoutManager extends LinearLayoutManager {

    public ExLinearLayoutManager(Context context) {
        super(context);
    }

    public ExLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }


    public ExLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // When the exception is caught, the children may be left only partly laid out for this
        // pass.
        try {
			super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
        }
    }
}
