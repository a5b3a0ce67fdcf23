/*
 * Robolectric tests of ordering: plus and minus buttons, typed quantities, the unit picker,
 * preselected orders passed in the intent, and the save and cancel results. The action bar title
 * shows the item count and a EUR total, and falls back to "Ordering Catalogue" when nothing is
 * ordered. The result intent carries three parallel arrays of order unit ids, quantities and
 * prices. The sample prices traced here are 20 per Mealworms item and 5 per Cricket Feed item.
 */
package com.belvevo.orderingcatalogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.belvevo.reptile.orderplugin.CustomOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    @Rule
    public final CatalogueRun run = new CatalogueRun();


    /**
     * Clicks a button on the named card and settles, so the quantity and title are updated before
     * they are read.
     */
    private void press(String product, int buttonId) {
        run.card(product).findViewById(buttonId).performClick();
        run.settle();
    }

    private EditText quantity(String product) {
        return (EditText) run.card(product).findViewById(R.id.quantityEditText);
    }

    private String title() {
        return run.controller.get().getActionBar().getTitle().toString();
    }

    /**
     * Expected totals are formatted with the EUR currency formatter rather than written out, so
     * they match its output exactly.
     */
    private static String total(double amount) {
        return DoubleFormatterFactory.getDoubleCurrencyFormatter("EUR").format(amount);
    }

    /**
     * The arrays are parallel: entry i of each describes the same order unit.
     */
    private static Intent preselected(int[] orderUnitIds, double[] quantities, double[] prices) {
        return CatalogueRun.orderIntent()
                .putExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA, orderUnitIds)
                .putExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA, quantities)
                .putExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA, prices);
    }

    /**
     * Checks that the activity is finishing and has the expected code before it hands back the
     * result intent.
     */
    private Intent result(int expectedCode) {
        Activity activity = run.controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(expectedCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void plusMinusAndTypingSetTheQuantityAndTheTitle() throws Exception {
        run.start(CatalogueRun.orderIntent());

        press("Mealworms", R.id.plusButton);
        press("Mealworms", R.id.plusButton);
        assertEquals("2", quantity("Mealworms").getText().toString());
        // Two items at 20 each give 40, and a count above one takes the plural "items".
        assertEquals("2 items. Total: " + total(40), title());

        press("Mealworms", R.id.minusButton);
        assertEquals("1 item. Total: " + total(20), title());

        // Typing updates the title without a settle, so text changes are handled at once.
        quantity("Mealworms").setText("5");
        assertEquals("5 items. Total: " + total(100), title());

        // A zero quantity restores the plain title.
        quantity("Mealworms").setText("0");
        assertEquals("Ordering Catalogue", title());
    }

    @Test
    public void minusNeverGoesBelowZero() throws Exception {
        run.start(CatalogueRun.orderIntent());

        press("Mealworms", R.id.minusButton);
        assertEquals("0", quantity("Mealworms").getText().toString());

        // From 0.5, minus clamps to 0 instead of going to -0.5.
        quantity("Mealworms").setText("0.5");
        press("Mealworms", R.id.minusButton);
        assertEquals("0", quantity("Mealworms").getText().toString());
        assertEquals("Ordering Catalogue", title());
    }

    @Test
    public void pickerAddsCountTimesTheChosenUnitsMultiplier() throws Exception {
        run.start(CatalogueRun.orderIntent());

        // Cricket Feed has more than one unit, so plus opens the unit picker instead of adding
        // one.
        press("Cricket Feed", R.id.plusButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View picker = shadowOf(dialog).getView();
        ListView units = (ListView) picker.findViewById(R.id.orderUnitListView);
        // Column 1 of the unit cursor holds the unit's name.
        assertEquals("Box of 6", ((android.database.Cursor) units.getItemAtPosition(0)).getString(1));
        ((EditText) picker.findViewById(R.id.editText1)).setText("2");
        // Choosing unit 1 with count 2 adds 2 × 24 = 48 items and closes the picker.
        shadowOf(units).performItemClick(1);
        run.settle();
        assertFalse(dialog.isShowing());
        assertEquals("48", quantity("Cricket Feed").getText().toString());

        // an empty count adds one unit
        press("Cricket Feed", R.id.plusButton);
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
                .findViewById(R.id.orderUnitListView)).performItemClick(0);
        run.settle();
        assertEquals("54", quantity("Cricket Feed").getText().toString());
        assertEquals("54 items. Total: " + total(270), title());
    }

    @Test
    public void preselectedOrderIsShownAndReturned() throws Exception {
        // Unit 202 is a box of 6 and 201 a crate of 24. NULL_PRICE_VALUE leaves the crate without
        // a given price.
        ProductListActivity activity = run.start(preselected(new int[]{202, 201}, new double[]{2, 1},
                new double[]{36, CustomOrder.NULL_PRICE_VALUE}));

        // 2 boxes of 6 and a crate of 24, at 36.00 a box
        assertEquals("36", quantity("Cricket Feed").getText().toString());
        // The box price of 36 becomes 36 / 6 = 6 per item, and 36 items × 6 = 216.
        assertEquals(total(6), CatalogueRun.text(run.card("Cricket Feed"), R.id.priceTextView));
        assertEquals("36 items. Total: " + total(216), title());

        activity.finishAfterTransition();
        Intent order = result(Activity.RESULT_OK);
        // The order comes back as 36 / 6 = 6 boxes of unit 202 at the box price of 36.
        assertArrayEquals(new int[]{202}, order.getIntArrayExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA));
        assertArrayEquals(new double[]{6}, order.getDoubleArrayExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA), 0);
        assertArrayEquals(new double[]{36}, order.getDoubleArrayExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA), 0);
    }

    @Test
    public void preselectedArraysOfDifferentLengthsAreIgnored() throws Exception {
        // The lengths 2, 1 and 2 differ, so the whole preselection is ignored and nothing is
        // ordered.
        run.start(preselected(new int[]{202, 201}, new double[]{2}, new double[]{36, 100}));

        assertEquals("0", quantity("Cricket Feed").getText().toString());
        assertEquals("Ordering Catalogue", title());
    }

    @Test
    public void saveReturnsTheOrderPerProductsSmallestUnit() throws Exception {
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());
        press("Heat Mat", R.id.plusButton);
        press("Mealworms", R.id.plusButton);
        press("Mealworms", R.id.plusButton);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        Intent order = result(Activity.RESULT_OK);
        // One Heat Mat under unit 301 and two Mealworms under unit 401, each product's smallest
        // unit.
        assertArrayEquals(new int[]{301, 401}, order.getIntArrayExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA));
        assertArrayEquals(new double[]{1, 2}, order.getDoubleArrayExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA), 0);
        // the mat has no price for this customer
        assertArrayEquals(new double[]{CustomOrder.NULL_PRICE_VALUE, 20},
                order.getDoubleArrayExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA), 0);
    }

    @Test
    public void saveWithNothingOrderedStaysOpen() throws Exception {
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());

        // Saving with nothing ordered does not finish the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReturnsCanceledWithoutAnOrder() throws Exception {
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());
        press("Mealworms", R.id.plusButton);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));

        // A cancel carries no result intent, even though a quantity was entered.
        assertNull(result(Activity.RESULT_CANCELED));
    }

    @Test
    public void recreationKeepsQuantitiesPricesAndSearchText() throws Exception {
        // Preselects 3 Mealworms at a given price of 18, which overrides the catalogue's 20.
        ProductListActivity activity = run.start(preselected(new int[]{401}, new double[]{3}, new double[]{18}));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("worm", false);
        run.settle();
        press("Mealworms", R.id.plusButton);

        run.controller.recreate();
        run.settle();

        // The search "worm" survives recreation and still leaves a single card, with the quantity
        // 3 + 1 = 4 and the price 18.
        assertEquals(1, run.grid().getChildCount());
        assertEquals("4", quantity("Mealworms").getText().toString());
        assertEquals(total(18), CatalogueRun.text(run.card("Mealworms"), R.id.priceTextView));
        Menu newMenu = new RoboMenu(run.controller.get());
        run.controller.get().onCreateOptionsMenu(newMenu);
        assertEquals("worm", ((SearchView) newMenu.findItem(R.id.menu_search).getActionView()).getQuery().toString());
    }

    @Test
    public void scrollingClearsTheFocusedQuantityAndHidesTheKeyboard() throws Exception {
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());
        EditText field = quantity("Mealworms");
        field.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        assertTrue(field.hasFocus() && shadowOf(keyboard).isSoftInputVisible());

        // The grid's scroll listener is called directly with a touch-scroll state.
        shadowOf(run.grid()).getOnScrollListener()
                .onScrollStateChanged(run.grid(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

        assertFalse(field.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void aZeroQuantityInTheOrderIsReported() throws Exception {
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());
        ((ProductCardCursorAdapter) run.grid().getAdapter()).getProductQuantities().put(4, 0.0);

        activity.finishAfterTransition();

        // Finishing with that zero quantity writes exactly one log entry under this tag.
        assertEquals(1, ShadowLog.getLogsForTag("CrashlyticsCore").size());
    }
}
