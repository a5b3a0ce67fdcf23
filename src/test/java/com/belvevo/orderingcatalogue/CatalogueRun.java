package com.belvevo.orderingcatalogue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belvevo.reptile.orderplugin.CustomOrder;
import com.belvevo.reptile.provider.ReptileContract;
import com.belvevo.reptile.standin.ReptileProviderStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Reptile app's part for the tests and the start: registers the provider stand-in with
 * the sample catalogue and starts the catalogue screen by the custom-order intent. As a test
 * rule it does so before each test and closes all after it.
 */
public class CatalogueRun extends ExternalResource {

    public final PausedExecutorService background = new PausedExecutorService();
    public ReptileProviderStandIn provider;
    public ActivityController<ProductListActivity> controller;

    @Override
    public void before() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(background);
        provider = Robolectric.setupContentProvider(ReptileProviderStandIn.class, ReptileContract.AUTHORITY);
        provider.loadSampleCatalogue();
    }

    @Override
    public void after() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        provider.shutdown();
    }

    /** The custom-order intent for customer 1 and warehouse 1. */
    public static Intent orderIntent() {
        return new Intent(CustomOrder.ORDER_ACTION_STRING)
                .putExtra(CustomOrder.CUSTOMER_ID_EXTRA, 1)
                .putExtra(CustomOrder.WAREHOUSE_ID_EXTRA, 1);
    }

    /** Starts the activity the package manager resolves the intent to, and lets it load. */
    public ProductListActivity start(Intent intent) throws ClassNotFoundException {
        String activityName = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<ProductListActivity> activityClass = (Class<ProductListActivity>) Class.forName(activityName);
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller.get();
    }

    /** Starts the screen and lets it load until the cards are laid out, their own tasks still pending. */
    public void startUntilCardsShow() {
        controller = Robolectric.buildActivity(ProductListActivity.class, orderIntent()).setup();
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (grid().getChildCount() == 0 && background.runNext());
    }

    /** Runs the background tasks and the main looper until neither has work left. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    public GridView grid() {
        return (GridView) controller.get().findViewById(R.id.cardGrid);
    }

    /** The shown card whose first text is the given name (or code). */
    public View card(String title) {
        GridView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (title.equals(text(card, R.id.productNameTextView))) {
                return card;
            }
        }
        throw new AssertionError("No card " + title);
    }

    /** The given text of each shown card, in grid order. */
    public List<String> shown(int textViewId) {
        GridView grid = grid();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(text(grid.getChildAt(i), textViewId));
        }
        return texts;
    }

    public static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
