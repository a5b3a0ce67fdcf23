/*
 * Shows filterable fields as an expandable list of check-box rows and records which child rows the
 * user ticks. The constructor reshapes the incoming tree so that each top-level item becomes a
 * group. Every descendant of that item, at any depth, becomes part of the group's single flat
 * child list, named after its ancestors. Ticked ids live in a set supplied through
 * setSelectedFilterItems, which must be called before any child row is drawn. Drawing and clicking
 * both read that set, and clicks change the very set the caller passed in.
 */
package com.belvevo.orderingcatalogue.filters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvevo.orderingcatalogue.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterableExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Appended after an item's flattened name to form the name prefix for the next level down.
     */
    private static final String LEVEL_DELIMITER = " - ";

    private Context mContext;
    /**
     * Two-level copy of the input: each group holds the top-level item's id and name plus one flat
     * child list.
     */
    private List<FilterableItem> mTransformedFilterableItems;
    /**
     * Ids of ticked child items. The caller supplies this set and can read it back after the user
     * has changed it.
     */
    private Set<Integer> mSelectedFilterItems;

    /**
     * Only the flattened copy built here is used by the adapter methods. The raw list is not kept.
     */
    public FilterableExpandableAdapter(List<FilterableItem> mRawFilterableItems, Context context) {
        mTransformedFilterableItems = transformFilterablesToTwoLevelList(mRawFilterableItems);
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        return mTransformedFilterableItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mTransformedFilterableItems.get(groupPosition).getSubCategories().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTransformedFilterableItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mTransformedFilterableItems.get(groupPosition).getSubCategories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the top-level item ids and child ids are the descendants' own ids, not
        // list positions.
        return mTransformedFilterableItems.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mTransformedFilterableItems.get(groupPosition).getSubCategories().get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        FilterableItem customFieldDefinition = (FilterableItem) getGroup(groupPosition);
        String headerTitle = customFieldDefinition.getName();
        // A row is inflated only when no recycled view is offered. Otherwise the recycled view is
        // refilled with this group's title.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_heading_view, parent,
                    false);
        }

        TextView listHeader = (TextView) convertView.findViewById(R.id.group_heading_textview);
        listHeader.setTypeface(null, Typeface.BOLD);
        listHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        FilterableItem childItem = (FilterableItem) getChild(groupPosition, childPosition);
        String textViewTitle = childItem.getName();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.child_filter_view, parent, false);
        }

        TextView childItemTitle = (TextView) convertView
                .findViewById(R.id.list_item_title);
        CheckBox filterEnabledCheckBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        childItemTitle.setText(textViewTitle);

        // The check state is set from the selection set on every bind, because a recycled row may
        // still show the previous item's state.
        boolean itemSelected = itemSelected(childItem);
        filterEnabledCheckBox.setChecked(itemSelected);
        // The default tag carries the current child id. The shared click listener below then acts
        // on the item shown now, not on the one the view was first built for.
        convertView.setTag(Long.valueOf(getChildId(groupPosition, childPosition)));
        // The listener is stored under its own tag key and attached only once per view. Later
        // binds reuse it.
        if (convertView.getTag(R.id.child_item_on_click_item_tag_id) == null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                    // The click lands on the whole row, so the check box is toggled by hand. The
                    // set is then brought in line with the box's new state.
                    checkBox.setChecked(!checkBox.isChecked());
                    // getChildId widens the int item id to long, and intValue turns it back to
                    // match the Integer ids in the set.
                    int itemId = ((Long) view.getTag()).intValue();
                    if (checkBox.isChecked()) {
                        mSelectedFilterItems.add(itemId);
                    } else if (mSelectedFilterItems.contains(itemId)) {
                        mSelectedFilterItems.remove(itemId);
                    }
                }
            };
            convertView.setTag(R.id.child_item_on_click_item_tag_id, onClickListener);
            convertView.setOnClickListener(onClickListener);
        }

        return convertView;

    }

    private boolean itemSelected(FilterableItem childItem) {
        return mSelectedFilterItems.contains(childItem.getId());
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Each new root copies only the id and name of its source item, so the input tree is not
     * changed. A top-level item with no sub categories gets an empty child list.
     */
    private List<FilterableItem> transformFilterablesToTwoLevelList(List<FilterableItem> rawFilterableItems) {
        List<FilterableItem> filterableItemsFlattened = new ArrayList<FilterableItem>();
        for (FilterableItem firstLevelFilterItem : rawFilterableItems) {
            FilterableItem rootItem = new FilterableItem(firstLevelFilterItem.getId(), firstLevelFilterItem.getName());
            List<FilterableItem> flattenedList = new ArrayList<FilterableItem>();
            appendFlatListFromParent(firstLevelFilterItem, flattenedList, "");
            rootItem.setSubList(flattenedList);
            filterableItemsFlattened.add(rootItem);
        }
        return filterableItemsFlattened;
    }

    /**
     * Method for flattening out hierarchical enum items.
     * @param parentFilterItem the common parent
     * @param flatList the list to append the flattened items to
     * @param nameContext the hierarchical context for the names
     *
     */
    private void appendFlatListFromParent(FilterableItem parentFilterItem, List<FilterableItem> flatList,
                                          String nameContext) {
        // Walks the tree depth-first and adds each item before its descendants, so children appear
        // right after their parent in the flat list. A null sub-category list ends that branch.
        List<FilterableItem> subItems = parentFilterItem.getSubCategories();
        if (subItems != null) {
            for (FilterableItem item : subItems) {
                String currentName = item.getName();
                String flattenedName;
                // Direct children of the top-level item keep their plain name. Deeper items are
                // prefixed with the accumulated names of their ancestors.
                if (TextUtils.isEmpty(nameContext)) {
                    flattenedName = currentName;
                } else {
                    flattenedName = String.format("%s%s", nameContext, currentName);
                }
                flatList.add(new FilterableItem(item.getId(), flattenedName));
                // Append with delimiter and recursively traverse down the tree.
                appendFlatListFromParent(item, flatList, flattenedName + LEVEL_DELIMITER);
            }
        }
    }

    public Set<Integer> getSelectedFilterItems() {
        return mSelectedFilterItems;
    }

    public void setSelectedFilterItems(HashSet<Integer> selectedItems) {
        mSelectedFilterItems = selectedItems;
    }
}
