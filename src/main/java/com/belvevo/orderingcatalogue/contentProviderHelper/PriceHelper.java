/*
 * Works out a customer's price for one item of a product's smallest order unit. It takes the order
 * unit with the lowest multiplier, fetches that unit's price for the customer from the provider,
 * and divides the price by the multiplier. The result is null when the product has no order units,
 * when no price row exists, or when the stored price is null.
 */
package com.belvevo.orderingcatalogue.contentProviderHelper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belvevo.reptile.provider.ReptileContract;

public class PriceHelper {

    private Context mContext;

    public PriceHelper(Context pContext) {
        mContext = pContext;
    }


    /**
     * Example: a smallest unit with multiplier 6 priced at 12.0 yields 2.0. With multiplier 1 the
     * stored price is returned unchanged.
     */
    public Double getPriceForProduct(int productId, int customerId) {
        Double resultPrice = null;
        Cursor orderUnits = OrderUnitQueryHelper.orderUnitAscMultiplierCursor(mContext, productId);
        if (orderUnits.getCount() == 0) {
            orderUnits.close();
        } else {
            orderUnits.moveToFirst();

            // get smallest orderunit
            int columnIndex = orderUnits.getColumnIndex(ReptileContract.OrderUnits._ID);
            int orderUnitId = orderUnits.getInt(columnIndex);
            columnIndex = orderUnits.getColumnIndex(ReptileContract.OrderUnits.MULTIPLIER);
            double multiplier = orderUnits.getDouble(columnIndex);
            // The id and multiplier are copied out first, so this cursor can be closed before the
            // price query opens another.
            orderUnits.close();

            // lookup pricing for customer and orderunit
            Uri.Builder uriBuilder = ReptileContract.OrderUnitPrices.CONTENT_URI.buildUpon();
            // The order unit id becomes a path segment, and the customer id is sent as the
            // CustomerID query parameter.
            Uri orderUnitPriceUri = uriBuilder
                    .appendPath(Long.valueOf(orderUnitId).toString())
                    .appendQueryParameter(ReptileContract.OrderUnitPrices.CUSTOMER_ID_PARAM_KEY, Long.valueOf(customerId).toString()).build();

            String[] priceProjection = new String[]{ReptileContract.OrderUnitPrices._ID,
                    ReptileContract.OrderUnitPrices.PRICE};

            Cursor prices = mContext.getContentResolver().query(orderUnitPriceUri, priceProjection, null, null, null);
            if (prices.getCount() == 0) {
                prices.close();
            } else {
                // Only the first price row is used.
                prices.moveToFirst();
                columnIndex = prices.getColumnIndex(ReptileContract.OrderUnitPrices.PRICE);
                if (prices.isNull(columnIndex)) {
                    prices.close();
                } else {
                    double price = prices.getDouble(columnIndex);
                    if (multiplier != 1.0d) {
                        price = price / multiplier;

                    }
                    prices.close();
                    resultPrice = price;

                }
            }

        }
        return resultPrice;
    }
}
