/*
 * Queries the content provider for one product's order units and returns the _id, name and
 * multiplier columns. The three public entry points differ only in the sort clause they hand to
 * the shared private query. The caller owns the returned cursor and must close it.
 */
package com.belvevo.orderingcatalogue.contentProviderHelper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belvevo.reptile.provider.ReptileContract;

public class OrderUnitQueryHelper {

    /**
     * Ascending multiplier puts the smallest order unit in the first row, which PriceHelper reads
     * as the base unit.
     */
    public static Cursor orderUnitAscMultiplierCursor(Context context, int productId) {
        String orderByString = String.format("%s asc", ReptileContract.OrderUnits.MULTIPLIER);
        return queryForOrderUnits(context, productId, orderByString);
    }

    public static Cursor orderUnitNameSortedCursor(Context context, int productId) {
        return queryForOrderUnits(context, productId, ReptileContract.OrderUnits.NAME);
    }

    public static Cursor queryForOrderUnits(Context context, int productId) {
        // A null sort order leaves row order to the provider's default.
        return queryForOrderUnits(context, productId, null);
    }

    private static Cursor queryForOrderUnits(Context context, int productId, String orderByString) {
        // The product id is appended as the last path segment of the order-unit URI.
        Uri orderUnitsForProduct = ContentUris.withAppendedId(ReptileContract.OrderUnits.CONTENT_URI, productId);
        String[] orderUnitsProjection = {
                ReptileContract.OrderUnits._ID,
                ReptileContract.OrderUnits.NAME,
                ReptileContract.OrderUnits.MULTIPLIER };
        return context.getContentResolver().query(orderUnitsForProduct, orderUnitsProjection, null, null, orderByString);
    }

}
