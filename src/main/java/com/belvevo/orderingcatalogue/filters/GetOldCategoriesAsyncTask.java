/*
 * Builds a category tree from product descriptions, each holding a category path split by pipes,
 * such as "A|B|C". Each segment becomes a Category under the segment before it. Categories are
 * looked up by their parent path, so the same path in different products maps to one shared
 * Category, while the same name under different parents stays separate. The result is the list of
 * first-level categories, or null when no URI is given.
 */
package com.belvevo.orderingcatalogue.filters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.belvevo.reptile.provider.ReptileContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class GetOldCategoriesAsyncTask extends AsyncTask<Uri, Void, ArrayList<Category>> {

    /**
     * CATEGORY_DELIMITER_REGEX escapes the pipe because String.split takes a regular expression.
     * There, a bare pipe matches the empty string and would split between every character.
     */
    public static final String CATEGORY_DELIMITER = "|";

    private static final String CATEGORY_DELIMITER_REGEX = "\\|";

    private ContentResolver mContentResolver;

    public GetOldCategoriesAsyncTask(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }


    @Override
    protected ArrayList<Category> doInBackground(Uri... params) {
        ArrayList<Category> firstLevelCategoriesList = new ArrayList<Category>();
        // Keyed by the parent's path, which ends in the delimiter ("" for the top level). Each
        // value maps a category name to the Category at that place in the tree.
        Map<String, Map<String, Category>> categoriesMapByNodePath = new HashMap<String, Map<String, Category>>();
        if (params != null && params.length > 0) {
            Uri productUri = params[0];

            Cursor result = mContentResolver.query(productUri, new String[]{ReptileContract.Products._ID, ReptileContract.Products.DESCRIPTION}, null, null, null);
            try {
                while (result.moveToNext()) {

                    int columnIndex = result.getColumnIndex(ReptileContract.Products.DESCRIPTION);
                    String productDescription = result.getString(columnIndex);
                    if (productDescription != null) {
                        // Example: "A|B|" splits into A and B, because split drops trailing empty
                        // segments. An empty description still yields one empty name.
                        String[] categories = productDescription.split(CATEGORY_DELIMITER_REGEX);

                        Category parentCategory = null;
                        String parentCategoryPath = "";
                        int levelIndex = 0;
                        for (String categoryName : categories) {
                            // Trace for "A|B": A is looked up under "", the path then becomes
                            // "A|", and B is looked up under it. A later product with "A|B|C"
                            // reuses both and adds only C.
                            Map<String, Category> categoriesMap = categoriesMapByNodePath.get(parentCategoryPath);
                            if (categoriesMap == null) {
                                categoriesMap = new HashMap<String, Category>();
                                categoriesMapByNodePath.put(parentCategoryPath, categoriesMap);
                            }

                            Category c = categoriesMap.get(categoryName);
                            if (c == null) {
                                c = new Category(categoryName);
                                categoriesMap.put(categoryName, c);
                            }
                            // levelIndex 0 means the first segment. The contains check keeps a
                            // shared top-level category from being listed twice.
                            if (!firstLevelCategoriesList.contains(c) && levelIndex == 0) {
                                firstLevelCategoriesList.add(c);
                            }
                            if (parentCategory != null) {
                                List<Category> subCategories = parentCategory.getSubCategories();
                                if (subCategories == null) {
                                    subCategories = new ArrayList<Category>();
                                    parentCategory.setSubCategories(subCategories);
                                }
                                // Many products can share the same parent-child pair, so the child
                                // is added only once.
                                if (!subCategories.contains(c)) {
                                    subCategories.add(c);
                                }
                            }

                            levelIndex++;
                            parentCategory = c;
                            parentCategoryPath = parentCategoryPath + c.getName() + CATEGORY_DELIMITER;
                        }
                    }
                }
            } finally {
                result.close();
            }
        } else {
            firstLevelCategoriesList = null;
        }
        return firstLevelCategoriesList;
    }

}
