/*
 * Builds, off the main thread, the tree of filterable custom fields for the URI it is given. Each
 * matching field definition becomes a top-level item, and its enumerators become that item's
 * children. For hierarchical enumerations, each enumerator's child enumerators are loaded
 * recursively through addChildEnums, so the tree can be any depth. Every cursor is closed in a
 * finally block, so it is released even when an exception breaks off the build part way.
 */
package com.belvevo.orderingcatalogue.filters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belvevo.reptile.provider.CustomfieldDefinitionNames;
import com.belvevo.reptile.provider.ReptileContract;

import java.util.ArrayList;
import java.util.List;

public class GetFilterItemsAsyncTask extends AsyncTask<Uri, Void, ArrayList<FilterableItem>> {

    private final static String LOG_TAG = GetFilterItemsAsyncTask.class.getName();

    /**
     * The three placeholders bind in order to FILTERABLE_SELECTION_ARGS: canFilter must be "1",
     * and type must be one of the two enumeration kinds.
     */
    public static String FILTERABLE_SELECTION = "canFilter = ? AND (type = ? OR type = ?)";

    public static final String[] FILTERABLE_SELECTION_ARGS = {"1", CustomfieldDefinitionNames.ENUMERATION, CustomfieldDefinitionNames.HIERARCHICAL_ENUMERATION};

    private ContentResolver mContentResolver;

    public GetFilterItemsAsyncTask(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }


    @Override
    protected ArrayList<FilterableItem> doInBackground(Uri... params) {
        ArrayList<FilterableItem> firstLevelCategoriesList = new ArrayList<FilterableItem>();

        // Only the first URI is used and any extra ones are ignored. Passing none at all throws.
        if (params.length < 1) {
            throw new IllegalArgumentException("No URI parameter specified.");
        }

        Uri productCustomFieldContentUri = params[0];

        Log.d(LOG_TAG, String.format("Getting custom fields on product %s", productCustomFieldContentUri));
        String[] filterableColumns = {ReptileContract.ProductCustomFields._ID, ReptileContract.ProductCustomFields.DISPLAY_NAME, ReptileContract.ProductCustomFields.TYPE};
        // Column indexes are looked up by name on each row, so the order of the projection does
        // not matter.
        Cursor customFieldDefinitionResult = mContentResolver.query(productCustomFieldContentUri, filterableColumns, FILTERABLE_SELECTION, FILTERABLE_SELECTION_ARGS, null);
        try {
            while (customFieldDefinitionResult.moveToNext()) {
                int columnIndex = customFieldDefinitionResult.getColumnIndex(ReptileContract.ProductCustomFields.DISPLAY_NAME);
                String productCustomfieldDisplayname = customFieldDefinitionResult.getString(columnIndex);
                Log.d(LOG_TAG, String.format("Product custom field: %s", productCustomfieldDisplayname));

                columnIndex = customFieldDefinitionResult.getColumnIndex(ReptileContract.ProductCustomFields._ID);
                int customFieldDefinitionId = customFieldDefinitionResult.getInt(columnIndex);

                columnIndex = customFieldDefinitionResult.getColumnIndex(ReptileContract.ProductCustomFields.TYPE);
                String customFieldType = customFieldDefinitionResult.getString(columnIndex);

                if (customFieldType.equals(CustomfieldDefinitionNames.ENUMERATION) || customFieldType.equals(CustomfieldDefinitionNames.HIERARCHICAL_ENUMERATION)) {

                    // The field item takes the field definition id, while the items beneath it
                    // carry enumerator ids.
                    FilterableItem fieldDefinition = new FilterableItem(customFieldDefinitionId, productCustomfieldDisplayname);
                    firstLevelCategoriesList.add(fieldDefinition);

                    if (customFieldType.equals(CustomfieldDefinitionNames.HIERARCHICAL_ENUMERATION)) {
                        // look up all enum levels for hierarchical enums
                        Uri hierarchicalLevelsUri = ReptileContract.CustomFieldDefinitionColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(customFieldDefinitionId)).appendPath(ReptileContract.CustomFieldEnumerationHierarchicalLevels.CHILD_ITEMS_PATH).build();

                        String[] levelsProjection = {ReptileContract.CustomFieldEnumerationHierarchicalLevels._ID,
                                ReptileContract.CustomFieldEnumerationHierarchicalLevels.NAME};
                        Cursor levelsResult = mContentResolver.query(hierarchicalLevelsUri, levelsProjection, null, null, null);
                        try {

                            while (levelsResult.moveToNext()) {

                                columnIndex = levelsResult.getColumnIndex(ReptileContract.CustomFieldEnumerationHierarchicalLevels.NAME);
                                String levelName = levelsResult.getString(columnIndex);
                                Log.d(LOG_TAG, String.format("Level custom field: %s", levelName));

                            }
                        } finally {
                            levelsResult.close();
                        }
                    }


                    // The field's enumerators are read from a path nested under the field
                    // definition id.
                    Uri enumsUri = ReptileContract.CustomFieldDefinitionColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(customFieldDefinitionId)).appendPath(ReptileContract.CustomFieldEnumerationDefinitions.CHILD_ITEMS_PATH).build();
                    Log.d(LOG_TAG, String.format("Enum values for custom field: %s", enumsUri));

                    String[] enumsProjection = {ReptileContract.CustomFieldEnumerationDefinitions._ID,
                            ReptileContract.CustomFieldEnumerationDefinitions.NAME};

                    Cursor enumsResult = mContentResolver.query(enumsUri, enumsProjection, null, null, null);
                    try {
                        // Enumerators of a plain enumeration stay leaves with null sub categories.
                        // Only hierarchical ones receive children from addChildEnums.
                        List<FilterableItem> enumSubList = new ArrayList<FilterableItem>();
                        while (enumsResult.moveToNext()) {

                            int enumColumnIndex = enumsResult.getColumnIndex(ReptileContract.CustomFieldEnumerationDefinitions.NAME);
                            String enumName = enumsResult.getString(enumColumnIndex);
                            enumColumnIndex = enumsResult.getColumnIndex(ReptileContract.CustomFieldEnumerationDefinitions._ID);
                            int enumId = enumsResult.getInt(enumColumnIndex);
                            FilterableItem enumItem = new FilterableItem(enumId, enumName);
                            enumSubList.add(enumItem);

                            Log.d(LOG_TAG, String.format("\t%s", enumName));

                            // If hierarchical enum also recurse down child enums
                            if (customFieldType.equals(CustomfieldDefinitionNames.HIERARCHICAL_ENUMERATION)) {

                                enumColumnIndex = enumsResult.getColumnIndex(ReptileContract.CustomFieldEnumerationDefinitions._ID);
                                int enumDefinitionId = enumsResult.getInt(enumColumnIndex);
                                // The recursion starts from this enumerator's own id.
                                addChildEnums(enumDefinitionId, enumItem);
                            }

                        }
                        fieldDefinition.setSubList(enumSubList);
                    } finally {
                        enumsResult.close();
                    }

                }
            }
        } finally {
            customFieldDefinitionResult.close();
        }

        return firstLevelCategoriesList;
    }

    /**
     * Fetches the direct children of one enumerator, attaches them to its item, and recurses into
     * each child, loading the whole subtree depth-first. A leaf still gets an empty, non-null
     * list. The recursion ends only where a query returns no rows. Each level keeps its own cursor
     * open while its children are loaded.
     */
    private void addChildEnums(int enumDefinitionId, FilterableItem parentEnumItem) {
        Uri childEnumerators = ContentUris.withAppendedId(ReptileContract.CustomFieldChildEnumerationDefinitions.CONTENT_URI, enumDefinitionId);
        String[] childEnumsProjection = {ReptileContract.CustomFieldChildEnumerationDefinitions._ID,
                ReptileContract.CustomFieldChildEnumerationDefinitions.NAME};

        Cursor childEnums = mContentResolver.query(childEnumerators, childEnumsProjection, null, null, null);
        try {
            List<FilterableItem> enumsList = new ArrayList<FilterableItem>();
            while (childEnums.moveToNext()) {
                int columnIndex = childEnums.getColumnIndex(ReptileContract.CustomFieldChildEnumerationDefinitions.NAME);
                String enumName = childEnums.getString(columnIndex);
                Log.d(LOG_TAG, String.format("\t\tChild enum: %s", enumName));

                // recursively add descendants
                columnIndex = childEnums.getColumnIndex(ReptileContract.CustomFieldChildEnumerationDefinitions._ID);
                int id = childEnums.getInt(columnIndex);
                FilterableItem enumItem = new FilterableItem(id, enumName);
                enumsList.add(enumItem);
                addChildEnums(id, enumItem);
            }
            parentEnumItem.setSubList(enumsList);
        } finally {
            childEnums.close();
        }
    }
}
