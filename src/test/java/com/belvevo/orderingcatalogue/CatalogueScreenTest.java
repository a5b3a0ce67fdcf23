/*
 * Robolectric tests of the catalogue grid's order and search. Each test starts the screen through
 * the rule with the sample catalogue, lets background work settle, and reads the name and code
 * text of each shown card in grid order. The cases cover the default sort by name, the swap and
 * sort by code when the code-over-name extra is set, and search text reloading the grid.
 */
package com.belvevo.orderingcatalogue;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.widget.SearchView;

import com.belvevo.reptile.orderplugin.CustomOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CatalogueScreenTest {

    /**
     * The rule loads a fresh sample catalogue before each test and destroys the activity after it,
     * so tests share no state.
     */
    @Rule
    public final CatalogueRun run = new CatalogueRun();


    @Test
    public void opensWithProductsSortedByNameOverCode() throws Exception {
        run.start(CatalogueRun.orderIntent());

        // The names are in alphabetical order, and each code stays with its product rather than
        // being sorted on its own.
        assertEquals(Arrays.asList("Basking Lamp", "Cricket Feed", "Heat Mat", "Mealworms", "Substrate", "Thermostat"),
                run.shown(R.id.productNameTextView));
        assertEquals(Arrays.asList("L-200", "F-010", "H-150", "F-020", "S-001", "T-100"),
                run.shown(R.id.productCodeTextView));
    }

    @Test
    public void codeOverNamePrioritySortsByCodeAndShowsItFirst() throws Exception {
        // With this extra the name text view shows the code and the code text view shows the name.
        // The cards are then sorted by code.
        run.start(CatalogueRun.orderIntent().putExtra(CustomOrder.CODE_OVER_NAME_PRIORITY_EXTRA, true));

        assertEquals(Arrays.asList("F-010", "F-020", "H-150", "L-200", "S-001", "T-100"),
                run.shown(R.id.productNameTextView));
        assertEquals(Arrays.asList("Cricket Feed", "Mealworms", "Heat Mat", "Basking Lamp", "Substrate", "Thermostat"),
                run.shown(R.id.productCodeTextView));
    }

    @Test
    public void searchViewTextReloadsTheGridWithMatchesAndClearingBringsAllBack() throws Exception {
        ProductListActivity activity = run.start(CatalogueRun.orderIntent());
        Menu menu = new RoboMenu(activity);
        // The options menu is built by hand, since the test needs the search view's action view to
        // type into.
        activity.onCreateOptionsMenu(menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // A lowercase "f-0" still matches the codes F-010 and F-020, so the match ignores case.
        searchView.setQuery("f-0", false);
        // The reload runs through background tasks, so settle is needed before the grid is read.
        run.settle();
        assertEquals(Arrays.asList("Cricket Feed", "Mealworms"), run.shown(R.id.productNameTextView));

        // An empty query brings back all six products.
        searchView.setQuery("", false);
        run.settle();
        assertEquals(6, run.grid().getChildCount());
    }
}
