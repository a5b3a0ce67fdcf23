/*
 * Spinner adapter over filter items sorted by name without regard to case, with a "no selection"
 * entry placed at position 0. Views for real items carry their item in a tag, so selection
 * handling can read the chosen item back from the view.
 */
package com.belvevo.orderingcatalogue.filters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belvevo.orderingcatalogue.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SingleFilterableFieldAdapter extends ArrayAdapter<FilterableItem> {


    public static SingleFilterableFieldAdapter createCategoryAdapter(Context context, List<FilterableItem> objects) {
        // Create a copy and sort the list.
        ArrayList<FilterableItem> copyOfList = new ArrayList<FilterableItem>(objects);
        Collections.sort(copyOfList, new Comparator<FilterableItem>() {
            @Override
            public int compare(FilterableItem lhs, FilterableItem rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        return new SingleFilterableFieldAdapter(context, copyOfList);
    }


    private SingleFilterableFieldAdapter(Context context, List<FilterableItem> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Add item for specifying "no" selection as the first item.
        FilterableItem nullItem = new FilterableItem(-1, context.getString(R.string.no_selection));
        this.insert(nullItem, 0);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only store the item on entries other than the "no" selection item
        if (position != 0) {
            FilterableItem filterableItem = getItem(position);
            view.setTag(R.id.category_on_spinner_view_tag_id, filterableItem);
        }

        return view;
    }

}
