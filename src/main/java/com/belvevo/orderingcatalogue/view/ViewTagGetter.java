package com.belvevo.orderingcatalogue.view;

import android.view.View;

/**
 * View holder lookup: keeps each child view found under a parent in one of the parent's tags,
 * so that a recycled view is searched for its children only once.
 */
public class ViewTagGetter {

    public static View getViewFromTag(View parent, int tagKey, int viewId) {
        View view = (View) parent.getTag(tagKey);
        if (view == null) {
            view = parent.findViewById(viewId);
            parent.setTag(tagKey, view);
        }
        return view;
    }
}
