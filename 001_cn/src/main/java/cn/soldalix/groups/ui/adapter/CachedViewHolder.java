/*
 * A RecyclerView view holder that caches child views by id, so findView searches the item view
 * once per id and setText reuses the cached TextView; setText returns the holder so calls can be
 * chained.
 */
package cn.soldalix.groups.ui.adapter;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class CachedViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<View>();

    public CachedViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * 设置TextView text
     *
     * @param viewId {@link IdRes}
     * @param text   TextView显示文本
     * @return {@link CachedViewHolder}
     */
    public CachedViewHolder setText(@IdRes int viewId, CharSequence text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * 查找View并缓存,
     * 以节省下次调用{@link View#findViewById(int)}的成本
     *
     * @param viewId 需要找的View的id
     * @return {@link View}
     */
    public <T extends View> T findView(@IdRes int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            // A missing id stores null, which get treats as absent, so the search repeats on the
            // next call for that id.
            views.put(viewId, view);
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment.
        return (T) view;
    }
}
