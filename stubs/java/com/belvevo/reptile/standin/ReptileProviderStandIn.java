/*
 * Stand-in for the Reptile management app's content provider (authority
 * com.belvevo.reptile.provider). That app is another program that can't be had here, so this
 * small provider answers the URIs the catalogue queries from its own SQLite tables, with real
 * queries: the caller's selection, arguments and sort order are handed on. Files of products are
 * kept in the app's files folder. loadSampleCatalogue() fills it with a small sample catalogue.
 */
package com.belvevo.reptile.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.belvevo.reptile.provider.ReptileContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReptileProviderStandIn extends ContentProvider {

    private static final String SAMPLE_CATALOGUE = "/reptile-sample-catalogue.sql";
    private static final String SAMPLE_IMAGE = "/reptile-sample-image.png";
    private static final String SAMPLE_IMAGE_FILE = "basking-lamp.png";

    private static final String[] SCHEMA = {
            "CREATE TABLE configuration (_id INTEGER PRIMARY KEY, currency TEXT)",
            "CREATE TABLE custom_fields (_id INTEGER PRIMARY KEY, displayName TEXT, type TEXT, canFilter INTEGER)",
            "CREATE TABLE hierarchical_levels (_id INTEGER PRIMARY KEY, field_id INTEGER, name TEXT, level INTEGER)",
            "CREATE TABLE enumerators (_id INTEGER PRIMARY KEY, field_id INTEGER, parent_id INTEGER, name TEXT)",
            "CREATE TABLE products (_id INTEGER PRIMARY KEY, name TEXT, code TEXT, description TEXT)",
            "CREATE TABLE product_enumerators (product_id INTEGER, enumerator_id INTEGER)",
            "CREATE TABLE order_units (_id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, multiplier REAL)",
            "CREATE TABLE order_unit_prices (_id INTEGER PRIMARY KEY, order_unit_id INTEGER, customer_id INTEGER, price REAL)",
            "CREATE TABLE stock_levels (_id INTEGER PRIMARY KEY, order_unit_id INTEGER, warehouse_id INTEGER, value TEXT)",
            "CREATE TABLE product_files (_id INTEGER PRIMARY KEY, product_id INTEGER, _display_name TEXT, _size INTEGER, mime_type TEXT, path TEXT)",
    };

    /** Products holding one of the chosen enumerators, or an enumerator below one of them. */
    private static final String FILTERED_PRODUCTS = "_id IN (SELECT product_id FROM product_enumerators"
            + " WHERE enumerator_id IN (WITH RECURSIVE chosen(id) AS (SELECT _id FROM enumerators WHERE _id IN (%s)"
            + " UNION SELECT e._id FROM enumerators e JOIN chosen ON e.parent_id = chosen.id) SELECT id FROM chosen))";

    private static final int CONFIGURATION = 1;
    private static final int PRODUCT_CUSTOM_FIELDS = 2;
    private static final int HIERARCHICAL_LEVELS = 3;
    private static final int ENUMERATORS = 4;
    private static final int CHILD_ENUMERATORS = 5;
    private static final int PRODUCT_SEARCH = 6;
    private static final int PRODUCTS = 7;
    private static final int PRODUCT_ORDER_UNITS = 8;
    private static final int ORDER_UNIT = 9;
    private static final int ORDER_UNIT_PRICES = 10;
    private static final int STOCK_LEVELS = 11;
    private static final int PRODUCT_FILES = 12;
    private static final int PRODUCT_FILE = 13;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ReptileContract.AUTHORITY;
        URI_MATCHER.addURI(authority, "Configuration", CONFIGURATION);
        URI_MATCHER.addURI(authority, "ProductCustomFields", PRODUCT_CUSTOM_FIELDS);
        URI_MATCHER.addURI(authority, "CustomFieldDefinitions/#/HierarchicalLevels", HIERARCHICAL_LEVELS);
        URI_MATCHER.addURI(authority, "CustomFieldDefinitions/#/Enumerators", ENUMERATORS);
        URI_MATCHER.addURI(authority, "CustomFieldChildEnumerators/#", CHILD_ENUMERATORS);
        URI_MATCHER.addURI(authority, "Products/Search/p", PRODUCT_SEARCH);
        URI_MATCHER.addURI(authority, "Products", PRODUCTS);
        URI_MATCHER.addURI(authority, "Products/OrderUnits/#", PRODUCT_ORDER_UNITS);
        URI_MATCHER.addURI(authority, "OrderUnits/#", ORDER_UNIT);
        URI_MATCHER.addURI(authority, "OrderUnits/OrderUnitPrices/#", ORDER_UNIT_PRICES);
        URI_MATCHER.addURI(authority, "StockLevels/#", STOCK_LEVELS);
        URI_MATCHER.addURI(authority, "ProductFiles/#", PRODUCT_FILES);
        URI_MATCHER.addURI(authority, "ProductFile/#", PRODUCT_FILE);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "reptile-stand-in.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    public SQLiteDatabase getDatabase() {
        return mHelper.getWritableDatabase();
    }

    /** The folder the product files' paths are relative to. */
    private File getFilesFolder() {
        return new File(getContext().getFilesDir(), "reptile-product-files");
    }

    /** Fills the tables with the sample catalogue and stores its product image. */
    public void loadSampleCatalogue() throws IOException {
        SQLiteDatabase db = getDatabase();
        for (String statement : readResource(SAMPLE_CATALOGUE).split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        File folder = getFilesFolder();
        folder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream(SAMPLE_IMAGE);
             OutputStream out = new FileOutputStream(new File(folder, SAMPLE_IMAGE_FILE))) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
    }

    private String readResource(String name) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString(StandardCharsets.UTF_8.name()).replaceAll("(?m)^--.*$", "");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getLastPathSegment();
        switch (URI_MATCHER.match(uri)) {
            case CONFIGURATION:
                return select("configuration", projection, null, null, selection, selectionArgs, sortOrder);
            case PRODUCT_CUSTOM_FIELDS:
                return select("custom_fields", projection, null, null, selection, selectionArgs, sortOrder);
            case HIERARCHICAL_LEVELS:
                return select("hierarchical_levels", projection, "field_id = ?",
                        new String[]{uri.getPathSegments().get(1)}, selection, selectionArgs, sortOrder);
            case ENUMERATORS:
                return select("enumerators", projection, "field_id = ? AND parent_id IS NULL",
                        new String[]{uri.getPathSegments().get(1)}, selection, selectionArgs, sortOrder);
            case CHILD_ENUMERATORS:
                return select("enumerators", projection, "parent_id = ?", new String[]{id},
                        selection, selectionArgs, sortOrder);
            case PRODUCT_SEARCH:
                return searchProducts(uri, projection, selection, selectionArgs, sortOrder);
            case PRODUCTS:
                return select("products", projection, null, null, selection, selectionArgs, sortOrder);
            case PRODUCT_ORDER_UNITS:
                return select("order_units", projection, "product_id = ?", new String[]{id},
                        selection, selectionArgs, sortOrder);
            case ORDER_UNIT:
                return select("order_units", projection, "_id = ?", new String[]{id},
                        selection, selectionArgs, sortOrder);
            case ORDER_UNIT_PRICES:
                return select("order_unit_prices", projection, "order_unit_id = ? AND customer_id = ?",
                        new String[]{id, uri.getQueryParameter(ReptileContract.OrderUnitPrices.CUSTOMER_ID_PARAM_KEY)},
                        selection, selectionArgs, sortOrder);
            case STOCK_LEVELS:
                return select("stock_levels", projection, "order_unit_id = ? AND warehouse_id = ?",
                        new String[]{id, uri.getQueryParameter(ReptileContract.StockLevels.WAREHOUSE_ID_PARAM_KEY)},
                        selection, selectionArgs, sortOrder);
            case PRODUCT_FILES:
                return select("product_files", projection, "product_id = ?", new String[]{id},
                        selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private Cursor searchProducts(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        String searchTerm = uri.getQueryParameter(ReptileContract.ProductSearch.SEARCH_TERM_QUERY_PARAMETER);
        String pattern = "%" + (searchTerm == null ? "" : searchTerm) + "%";
        StringBuilder where = new StringBuilder("(name LIKE ? OR code LIKE ?)");
        List<String> args = new ArrayList<String>(Arrays.asList(pattern, pattern));
        List<String> filterValues = uri.getQueryParameters(ReptileContract.ProductSearch.FILTER_QUERY_PARAMETER);
        if (!filterValues.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(filterValues.size(), "?"));
            where.append(" AND ").append(String.format(FILTERED_PRODUCTS, placeholders));
            args.addAll(filterValues);
        }
        return select("products", projection, where.toString(), args.toArray(new String[0]),
                selection, selectionArgs, sortOrder);
    }

    private Cursor select(String table, String[] projection, String where, String[] whereArgs,
                          String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        if (whereArgs != null) {
            args.addAll(Arrays.asList(whereArgs));
        }
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return getDatabase().query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if (URI_MATCHER.match(uri) != PRODUCT_FILE) {
            return null;
        }
        try (Cursor file = productFile(uri, "mime_type")) {
            return file.moveToFirst() ? file.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URI_MATCHER.match(uri) != PRODUCT_FILE) {
            throw new FileNotFoundException("Not a product file: " + uri);
        }
        try (Cursor file = productFile(uri, "path")) {
            if (!file.moveToFirst()) {
                throw new FileNotFoundException("No product file " + uri);
            }
            return ParcelFileDescriptor.open(new File(getFilesFolder(), file.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private Cursor productFile(Uri uri, String column) {
        return getDatabase().query("product_files", new String[]{column}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
