package com.belvevo.orderingcatalogue.filters;

import java.util.List;

/**
 * Named node of the old category tree, with an optional list of sub categories.
 */
public class Category {

    private String mName;
    private List<Category> mSubCategories;

    public Category(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public List<Category> getSubCategories() {
        return mSubCategories;
    }

    public void setSubCategories(List<Category> subCategories) {
        mSubCategories = subCategories;
    }
}
