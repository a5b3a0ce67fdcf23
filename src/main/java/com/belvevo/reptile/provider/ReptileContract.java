package com.belvevo.reptile.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;

/**
 * The contract used for the reptile management app content provide
 *
 * The 2 main things that make up the API of a content provider are authority
 * and schema. The authority is a string that identifies the provider and is
 * almost universally the full package namespace path (i.e.
 * com.belvevo.reptile.provider). The schema are strings used to
 * convey information to the provider in the URL (such as the ID of the record
 * to be affected) and other fields such as table names, etc. that are between
 * the authority and the parameters. Both authority and the schema combine in
 * the full content provider URL. Lastly, the permissions header is used
 * here to specify which permission is required to read etc.
 */
public final class ReptileContract {
    /**
     * Base authority, entry point for external content provider access
     */
    public static String AUTHORITY = "com.belvevo.reptile.provider";

    /**
     * The base uri of any URI interaction with the content provider
     */
    public static Uri AUTHORITY_URI = new Uri.Builder()
            .scheme("content")
            .authority(AUTHORITY)
            .build();

    /**
     * Permission required to read content provider
     */
    public static String READ_PERMISSION = AUTHORITY + ".READ_PERMISSION";

    /**
     * Prefix of the vendor specific mime types served by the provider.
     */
    private static final String REPTILE_TYPE = "vnd.belvevo.reptile.";

    public static class Products implements BaseColumns {
        private static final String TABLE_NAME = "Products";

        // The path for the products directory
        public static final String PATH = "Products";

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        public static final String _ID = "_id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String CODE = "code";

        // The mime type of a directory of items
        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +TABLE_NAME;

        // The mime type of a single item
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +TABLE_NAME;
    }

    /**
     * Search does not have any tables or data storage of its own, it's a pass through
     * to other calls and as such it omits TABLE_NAME. This search class is a subclass
     * of products so when the intent receiver receives a URI with Products/Search/ it
     * can reuse a lot of the standard query code from Products by subclassing it.
     */
    public static class ProductSearch extends Products {
        // The path for the products search directory
        public static final String PATH = "Products/Search";

        /** The query parameter name for the search term value */
        public static final String SEARCH_TERM_QUERY_PARAMETER = "q";

        /** The query parameter name for the search filter value, if any */
        public static final String FILTER_QUERY_PARAMETER = "filter_values";

        /** The URI when querying for the same value of filter. */
        public static final String PARAMETER_PATH_SUFFIX = "p";

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
    }

    public static class OrderUnits implements BaseColumns{
        private static final String TABLE_NAME = "OrderUnits";

        // The path for the order units for specific project queries.
        public static final String CONTENT_PATH = "Products/OrderUnits";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Products.CONTENT_URI, TABLE_NAME);

        // Path for getting an orderunit item directly.
        public static final String ITEM_PATH = TABLE_NAME;
        public static final Uri ITEM_URI = Uri.withAppendedPath(AUTHORITY_URI, ITEM_PATH);

        public static final String _ID = "_id";
        public static final String PRODUCT_ID = "product_id";
        public static final String NAME = "name";
        public static final String MULTIPLIER = "multiplier";

        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +TABLE_NAME;
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +TABLE_NAME;
    }

    public static class StockLevels implements BaseColumns{
        private static final String TABLE_NAME = "StockLevels";

        // The path for the stock levels for specific project queries.
        // Is a bit different than OrderUnits since this actually only really
        // works with the query for a specific project.
        public static final String PATH = "StockLevels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        public static final String _ID = "_id";

        // Since we could potentially do warehouse specific stock level queries, we
        // need a specific key to do that.
        public static final String WAREHOUSE_ID_PARAM_KEY = "WarehouseID";

        public static final String VALUE = "value";

        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +TABLE_NAME;
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +TABLE_NAME;
    }

    public static class OrderUnitPrices implements BaseColumns {
        private static final String TABLE_NAME = "OrderUnitPrices";

        // The path for the order unit pricing for specific project queries.
        public static final String PATH = "OrderUnits/OrderUnitPrices";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        public static final String CUSTOMER_ID_PARAM_KEY = "CustomerID";
        public static final String _ID = "_id";
        public static final String PRICE = "price";

        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +TABLE_NAME;
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +TABLE_NAME;
    }

    public static class ProductFiles implements BaseColumns, OpenableColumns{
        public static final String PATH = "ProductFiles";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
        public static final Uri ITEM_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        // Provides the path to query just for the file path only
        public static final String FILE_PATH = "ProductFile";
        public static final Uri FILE_PATH_URI = Uri.withAppendedPath(AUTHORITY_URI, FILE_PATH);

        public static final String _ID = "_id";

        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +PATH;
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +PATH;
    }

    public static class Customers implements BaseColumns{
        private static final String TABLE_NAME = "Customers";

        // The path for the customers directory
        public static final String PATH = "Customers";

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        public static final String _ID = "_id";
        public static final String NAME = "name";
        public static final String CODE = "code";

        // The mime type of a directory of items
        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +TABLE_NAME;

        // The mime type of a single item
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +TABLE_NAME;
    }

    public static class Configuration implements BaseColumns{
        private static final String TABLE_NAME = "Configuration";

        // The path for the configuration directory
        public static final String PATH = TABLE_NAME;

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);
        public static final String _ID = "_id";

        // These Are Application Values
        public static final String QUOTE_SIGNATURE_REQUIRED = "quoteSignatureRequired";
        public static final String ORDER_SIGNATURE_REQUIRED = "orderSignatureRequired";
        public static final String CREDIT_NOTE_SIGNATURE_REQUIRED = "creditNoteSignatureRequired";
        public static final String QUOTE_REFERENCE_REQUIRED = "quoteReferenceRequired";
        public static final String ORDER_REFERENCE_REQUIRED = "orderReferenceRequired";
        public static final String CREDIT_NOTE_REFERENCE_REQUIRED = "creditNoteReferenceRequired";
        public static final String ALLOW_QUOTE_ADDING = "allowQuoteAdding";
        public static final String ALLOW_ORDER_ADDING = "allowOrderAdding";
        public static final String ALLOW_CREDIT_NOTE_ADDING = "allowCreditNoteAdding";
        public static final String ALLOWED_TO_ADD_CUSTOMERS = "allowedToAddCustomers";
        public static final String ALLOW_SURVEY_ADDING = "allowSurveyAdding";
        public static final String WAREHOUSE_REQUIRED = "warehouseRequired";
        public static final String HIDE_UNASSIGNED_CUSTOMERS = "hideUnassignedCustomers";
        public static final String USE_DEAL = "useDeal";
        public static final String ALLOW_EDIT_DEAL = "allowEditDeal";
        public static final String ALLOW_STOCK_PRODUCT_EDITOR = "allowStockProductEditor";
        public static final String ALLOW_EDIT_PRODUCT_PRICE = "allowEditProductPrice";
        public static final String CURRENCY = "currency";
        public static final String TRACKING_PREFERENCE = "trackingPreference";
        /** The maximum size to allow for a photo upload */
        public static final String MAX_PHOTO_UPLOAD_SIZE_BYTES = "maxPhotoUploadSizeBytes";
        /** The app should use the default discount when creating new order unit lines */
        public static final String USE_DEFAULT_DISCOUNT = "useDefaultDiscount";

        // This is the server ID for the default price list (if any).
        public static final String DEFAULT_PRICE_LIST_SERVER_ID = "defaultPriceListServerID";

        // We use the following for a file path access
        public static final String FILE_INFO = "fileInfo";

        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +TABLE_NAME;
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +TABLE_NAME;
    }

    public static class CustomFieldDefinitionColumns implements BaseColumns {
        public static final String PATH = "CustomFieldDefinitions";

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        public static final String _ID = "_id";

        public static final String DISPLAY_NAME = "displayName";
        public static final String DATE_FORMAT_CONTENT = "dateFormatContent";
        public static final String FINISHER = "finisher";
        public static final String FORMAT = "format";
        public static final String NUMBER_TYPE = "numberType";
        public static final String DECIMAL_PLACES = "decimalPlaces";
        public static final String TYPE = "type";
        public static final String LOOKUP_ENTITY_TYPE = "lookupEntityType";
        public static final String LABEL_TEXT_SIZE ="labelTextSize";
        public static final String REQUIRED ="required";
        public static final String EDITABLE ="editable";
        public static final String VISIBLE ="visible";
        public static final String ALLOW_MULTIPLE ="allowMultiple";
        public static final String DEFAULT_VALUE = "defaultValue";
        public static final String CAN_FILTER = "canFilter";
        public static final String CAN_SEARCH = "canSearch";
        public static final String CAN_ORDER = "canOrder";
        public static final String LABEL_TEXT ="labelText";

        // Used to bring the custom fields into a friendly order for the user
        // to read when presenting them altogether.
        public static final String LAYOUT_ORDER = "layoutOrder";
    }

    public static class ProductCustomFields extends CustomFieldDefinitionColumns {
        public static final String PATH = "ProductCustomFields";

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        // The mime type of a directory of items
        public static String CONTENT_TYPE = "vnd.android.cursor.dir/"+ REPTILE_TYPE +PATH;

        // The mime type of a single item
        public static String CONTENT_ITEM_TYPE =  "vnd.android.cursor.item/"+ REPTILE_TYPE +PATH;
    }

    public static class CustomFieldEnumerationDefinitionColumns implements BaseColumns {
        public static final String _ID = "_id";

        public static final String NAME = "name";
        public static final String IS_DEFAULT = "isDefault";
        public static final String ORDER = "order";
    }

    public static class CustomFieldEnumerationDefinitions extends CustomFieldEnumerationDefinitionColumns {
        public static final String CHILD_ITEMS_PATH = "Enumerators";
        private static String TYPE_PATH = "CustomFieldDefinitions.Enumerators";

        // The mime type of a directory of items
        public static String CONTENT_TYPE = "vnd.android.cursor.dir/" + REPTILE_TYPE + TYPE_PATH;

        // The mime type of a single item
        public static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + REPTILE_TYPE + TYPE_PATH;
    }

    public static class CustomFieldChildEnumerationDefinitions extends CustomFieldEnumerationDefinitionColumns {
        public static final String PATH = "CustomFieldChildEnumerators";

        // The content URI for the entire table
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        // The mime type of a directory of items
        public static String CONTENT_TYPE = "vnd.android.cursor.dir/" + REPTILE_TYPE + PATH;

        // The mime type of a single item
        public static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + REPTILE_TYPE + PATH;
    }

    /**
     * Columns for a hierarchical enumeration's levels definition entity.
     */
    public static class CustomFieldEnumerationHierarchicalLevels implements BaseColumns {
        public static final String _ID = "_id";

        public static final String NAME = "name";
        public static final String LEVEL = "level";
        public static final String CHILD_ITEMS_PATH = "HierarchicalLevels";
        private static String TYPE_PATH = "CustomFieldDefinitions.HierarchicalLevels";

        // The mime type of a directory of items
        public static String CONTENT_TYPE = "vnd.android.cursor.dir/" + REPTILE_TYPE + TYPE_PATH;

        // The mime type of a single item
        public static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + REPTILE_TYPE + TYPE_PATH;
    }
}
