/*
 * Carries a stock level string and its tier together, so ProductCard can set both at once or clear
 * both with null.
 */
package com.belvevo.orderingcatalogue;

import android.support.annotation.NonNull;

public class StockLevelAndTierParameter {

    public String stockLevel;
    public StockLevelTier stockTier;

    public StockLevelAndTierParameter(@NonNull final String stockLevel,
                                      @NonNull final StockLevelTier stockTier) {
        this.stockLevel = stockLevel;
        this.stockTier = stockTier;

    }
}
