package com.belvevo.orderingcatalogue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.belvevo.reptile.orderplugin.CustomOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (surefire's default run skips it): plays the Reptile app, opens the
 * catalogue for customer 1 and warehouse 1, prints what it shows, orders, and prints the result.
 * Run alone with: mvn -q -B test -Dtest=CatalogueStart
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        CatalogueRun run = new CatalogueRun();
        run.before();
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());
        System.out.println("TITLE " + activity.getActionBar().getTitle());
        GridView grid = run.grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            System.out.println("CARD " + CatalogueRun.text(card, R.id.productNameTextView)
                    + " | " + CatalogueRun.text(card, R.id.productCodeTextView)
                    + " | " + CatalogueRun.text(card, R.id.priceTextView)
                    + " | " + (card.findViewById(R.id.stockLevelTextView).getVisibility() == View.VISIBLE
                    ? CatalogueRun.text(card, R.id.stockLevelTextView) : "(no stock shown)"));
        }
        run.card("Mealworms").findViewById(R.id.plusButton).performClick();
        run.card("Mealworms").findViewById(R.id.plusButton).performClick();
        run.settle();
        System.out.println("TITLE " + activity.getActionBar().getTitle());
        activity.finishAfterTransition(); // what the back key ends in for a screen started for a result
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("RESULT " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
                + " orderUnitIds=" + Arrays.toString(result.getIntArrayExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA))
                + " quantities=" + Arrays.toString(result.getDoubleArrayExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA))
                + " prices=" + Arrays.toString(result.getDoubleArrayExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA)));
        run.after();
    }
}
