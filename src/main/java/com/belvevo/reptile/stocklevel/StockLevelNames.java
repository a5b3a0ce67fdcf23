package com.belvevo.reptile.stocklevel;

/**
 * Names of the stock level labels a stock level value can hold instead of a number.
 */
public class StockLevelNames {
    public static String STOCK_LEVEL_NO_STOCK = "NO_STOCK";
    public static String STOCK_LEVEL_LOW = "LOW";
    public static String STOCK_LEVEL_NORMAL = "NORMAL";
    public static String STOCK_LEVEL_OVER_STOCK = "OVER_STOCK";
}
