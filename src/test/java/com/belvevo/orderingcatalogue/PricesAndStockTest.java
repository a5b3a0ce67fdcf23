/*
 * Checks, through Robolectric, the price and stock texts that catalogue cards show after the
 * activity starts with an order intent. A test may first change the provider's tables, then starts
 * the run and finds a card by product name. Prices are compared with text from the currency
 * formatter, and stock with the text, visibility and colour of the card's stock view.
 */
package com.belvevo.orderingcatalogue;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belvevo.reptile.orderplugin.CustomOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PricesAndStockTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own run, and its table
     * edits stay within that test.
     */
    @Rule
    public final CatalogueRun run = new CatalogueRun();


    private String price(String product) {
        return CatalogueRun.text(run.card(product), R.id.priceTextView);
    }

    private static String money(String currency, double amount) {
        return DoubleFormatterFactory.getDoubleCurrencyFormatter(currency).format(amount);
    }

    /**
     * Fails unless the stock view is visible, shows exactly this text and uses the colour resource
     * as the running activity resolves it.
     */
    private void assertStock(String product, String text, int colour) {
        TextView stock = (TextView) run.card(product).findViewById(R.id.stockLevelTextView);
        assertEquals(View.VISIBLE, stock.getVisibility());
        assertEquals(text, stock.getText().toString());
        assertEquals(run.controller.get().getColor(colour), stock.getCurrentTextColor());
    }

    private void assertNoStock(String product) {
        assertEquals(View.GONE, run.card(product).findViewById(R.id.stockLevelTextView).getVisibility());
    }

    /**
     * Writes straight into the stock_levels table of the run's provider database; the tests call
     * it before run.start, so the cards are built from the edited row.
     */
    private void setStock(int stockLevelId, String value) {
        run.provider.getDatabase().execSQL("UPDATE stock_levels SET value = ? WHERE _id = ?",
                new Object[]{value, stockLevelId});
    }

    @Test
    public void cardsShowTheCustomersPriceOfOneItemOfTheSmallestUnitInTheConfiguredCurrency() throws Exception {
        run.start(CatalogueRun.orderIntent());

        // The Cricket Feed box works out to 30.00 / 6 = 5.00 per item. An empty string is expected
        // both when no price row matches the intent's customer and when the product has no order
        // unit.
        assertEquals(money("EUR", 150), price("Basking Lamp"));
        // smallest unit is the box of 6 at 30.00, not the crate of 24 at 100.00
        assertEquals(money("EUR", 5), price("Cricket Feed"));
        // priced for customer 2 only
        assertEquals("", price("Heat Mat"));
        // no order unit
        assertEquals("", price("Substrate"));
    }

    @Test
    public void cardBuiltAgainOnAnotherViewWhileItsPriceAndStockArePendingGetsThem() {
        run.startUntilCardsShow();

        // the grid recycles another view for the first product while its tasks wait
        GridView grid = run.grid();
        // A null convert view makes the adapter build a second view for position 0 while the first
        // view's price and stock work is still pending; after settling, both results must reach
        // this new view.
        View rebuilt = grid.getAdapter().getView(0, null, grid);
        run.settle();

        assertEquals(money("EUR", 150), CatalogueRun.text(rebuilt, R.id.priceTextView));
        assertEquals("8 left", CatalogueRun.text(rebuilt, R.id.stockLevelTextView));
    }

    @Test
    public void currencyIsZarWhenTheProviderConfiguresNone() throws Exception {
        // With every configuration row deleted there is no currency, so ZAR is expected instead of
        // the EUR that the other tests see.
        run.provider.getDatabase().delete("configuration", null, null);

        run.start(CatalogueRun.orderIntent());

        assertEquals(money("ZAR", 150), price("Basking Lamp"));
    }

    @Test
    public void stockIsSummedOverOrderUnitsInTierColoursOrShownAsLabel() throws Exception {
        run.start(CatalogueRun.orderIntent());

        // Cricket Feed's stock is counted in items: 3 × 6 + 1 × 24 = 42. Across this test and the
        // next, 8 and 9.5 are expected low, 10 and 42 medium, and 50 and 120 high.
        assertStock("Basking Lamp", "8 left", R.color.low_stock_colour);
        // 3 boxes of 6 and 1 crate of 24
        assertStock("Cricket Feed", "42 left", R.color.medium_stock_colour);
        assertStock("Mealworms", "120 left", R.color.high_stock_colour);
        assertStock("Heat Mat", "Normal", R.color.high_stock_colour);
        // LOW and OVER_STOCK disagree
        assertNoStock("Thermostat");
        assertNoStock("Substrate");
    }

    @Test
    public void stockIsReadForTheIntentsWarehouse() throws Exception {
        run.start(CatalogueRun.orderIntent().putExtra(CustomOrder.WAREHOUSE_ID_EXTRA, 2));

        // Basking Lamp has 60 in warehouse 2 rather than the 8 of the default run, and Mealworms
        // has no row there, so its stock view is hidden.
        assertStock("Basking Lamp", "60 left", R.color.high_stock_colour);
        assertNoStock("Mealworms");
    }

    @Test
    public void tierBoundsAndSharedLabels() throws Exception {
        // The assertions below show that row 1 is Basking Lamp's, row 5 Mealworms' and row 4 Heat
        // Mat's. Rows 6 and 7 get one shared label, so Thermostat shows it instead of hiding its
        // stock.
        setStock(1, "10");
        setStock(5, "50");
        setStock(4, "9.5");
        setStock(6, "NO_STOCK");
        setStock(7, "NO_STOCK");

        run.start(CatalogueRun.orderIntent());

        assertStock("Basking Lamp", "10 left", R.color.medium_stock_colour);
        assertStock("Mealworms", "50 left", R.color.high_stock_colour);
        assertStock("Heat Mat", "9.5 left", R.color.low_stock_colour);
        assertStock("Thermostat", "No stock", R.color.low_stock_colour);
    }
}
