/*
 * Builds number formatters: a currency formatter in the default locale with a chosen currency for
 * prices, and a plain US decimal formatter for quantities and stock levels.
 */
package com.belvevo.orderingcatalogue;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class DoubleFormatterFactory {

    public static NumberFormat getDoubleCurrencyFormatter(
            @NonNull final String currencyCode)  {

        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(currencyCode);
        formatter.setCurrency(currency);

        return formatter;

    }

    /*
    * Used to format quantity and stock level doubles
     */
    public static DecimalFormat getDoubleFormatter()  {

        // The US symbols fix the decimal point to a dot, and the pattern drops trailing zeros and
        // keeps at most two decimals, so 3.456 prints as 3.46 and 5.0 as 5.
        DecimalFormat doubleFormatter =
                new DecimalFormat("####.##", new DecimalFormatSymbols(Locale.US));
        return doubleFormatter;

    }
}
