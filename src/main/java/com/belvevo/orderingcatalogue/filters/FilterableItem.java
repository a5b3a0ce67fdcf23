/*
 * Named node with an id, forming a filter tree through an optional list of child items. It sorts
 * by name, serializes with its whole subtree through a custom format, and counts as equal to
 * another item when the id and name match.
 */
package com.belvevo.orderingcatalogue.filters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class FilterableItem implements Comparable<FilterableItem>, Serializable {

    private static final long serialVersionUID = -8563337783380928398L;

    private String mName;
    /** Possible list of sub categories. */
    private List<FilterableItem> mSubCategories;
    /**
     * Id of the filter item. This could be the enumerator or the custom field definition id depending on which level of the list the item represents.
     */
    private int mId;

    public FilterableItem(int id, String mName) {
        super();
        this.mName = mName;
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public List<FilterableItem> getSubCategories() {
        return mSubCategories;
    }

    public void setSubList(List<FilterableItem> subCategories) {
        this.mSubCategories = subCategories;
    }

    /**
     * Sorts by name only and is case-sensitive. Two items with the same name compare as 0 even
     * when their ids differ.
     */
    public int compareTo(FilterableItem another) {
        return mName.compareTo(another.mName);
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Custom format: the name, then the child list, then the id. readObject must read the fields
     * in exactly this order. writeUTF needs a non-null name.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeUTF(mName);
        oos.writeObject(mSubCategories);
        oos.writeInt(mId);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mName = ois.readUTF();
        // The child list is restored through standard serialization, so each child item passes
        // through this same readObject.
        mSubCategories = (List<FilterableItem>) ois.readObject();
        mId = ois.readInt();
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    /**
     * Hash and equality use only the id and the name. Sub categories are ignored, so items with
     * the same id and name are equal whatever their children.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mId;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FilterableItem other = (FilterableItem) obj;
        if (mId != other.mId)
            return false;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        return true;
    }

}
