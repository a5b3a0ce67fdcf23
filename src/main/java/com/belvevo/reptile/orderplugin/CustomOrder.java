package com.belvevo.reptile.orderplugin;

/**
 * Custom order class that provides strings of all the action, extras,etc. that can be used for implementing your
 * custom order.<br/>
 * <br/>
 * Depending on some of the extras values, these may be null or may default to a specific value to specify
 * that they should be ignored. These constants indicate that value and are used below. Only quantity, and orderUnitId
 * (and price depending if you need it) are required. All others can be ignored.<br/>
 * Note, depending on some other app configurations such as if a customer is even selected, if orders
 * allow multiple warehouses, etc. parts of the data here may be omitted.
 *
 */
public class CustomOrder {
    /**
     * Can ignore/remove this, should be automatically handled for you in the manifest file and when
     * the custom order is declared.
     */
    public static String ORDER_ACTION_STRING = "com.belvevo.reptile.CUSTOM_ORDER_ACTION";

    /**
     * Extra for a Long specified the customerID of the customer that the order is for. null means there is no
     * customer specified
     */
    public static String CUSTOMER_ID_EXTRA = "com.belvevo.reptile.CUSTOM_ORDER.CustomerID";

    /**
     * Extra for an int specifying the warehouse ID that the order is from, NULL_WAREHOUSE_ID_VALUE means there is no
     * warehouse specified.
     */
    public static String WAREHOUSE_ID_EXTRA = "com.belvevo.reptile.CUSTOM_ORDER.WarehouseID";

    /**
     * Extra for an array of Ints specifying the order unit ID of each product line
     */
    public static String ORDER_UNIT_ID_INT_ARRAY_EXTRA = "com.belvevo.reptile.CUSTOM_ORDER.orderUnitIds";

    /**
     * Extra for an array of Doubles specifying the price of each product line, NULL_PRICE_VALUE means the price is
     * explicitly not specified (not just a price of zero)
     */
    public static String PRICE_DOUBLE_ARRAY_EXTRA = "com.belvevo.reptile.CUSTOM_ORDER.price";
    public static double NULL_PRICE_VALUE = -1d;

    /**
     * Extra for an array of Doubles specifying the quantity for each product line. Note, this is the number
     * of order units in that line not the raw quantity (that is raw quantity = multiplier * quantity of line).
     */
    public static String QUANTITY_DOUBLE_ARRAY_EXTRA = "com.belvevo.reptile.CUSTOM_ORDER.quantity";

    public static String CODE_OVER_NAME_PRIORITY_EXTRA = "com.belvevo.reptile.CUSTOM_ORDER.CodeOverName";
    public static int NULL_WAREHOUSE_ID_VALUE = -1;
}
