/*
 * Robolectric tests of the filter dialog and the old category tree, run against the sample
 * catalogue. Most tests open the dialog through the filter menu item, take the latest shown
 * dialog, click its rows or buttons, and settle before checking the grid's names and the filter
 * icon. The catalogue's two filterable fields give the grouped checkbox list. Deleting custom
 * field 1 or clearing canFilter on all fields switches the dialog to spinners per level or removes
 * the menu item. The last test runs GetOldCategoriesAsyncTask by itself.
 */
package com.belvevo.orderingcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.belvevo.orderingcatalogue.filters.Category;
import com.belvevo.orderingcatalogue.filters.GetOldCategoriesAsyncTask;
import com.belvevo.reptile.provider.ReptileContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    @Rule
    public final CatalogueRun run = new CatalogueRun();


    /**
     * Selects the menu item directly and settles, so any loading the dialog starts finishes.
     * ShadowAlertDialog then hands back the most recently shown dialog.
     */
    private AlertDialog openFilters() {
        run.controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        run.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ExpandableListView list(AlertDialog dialog) {
        return (ExpandableListView) shadowOf(dialog).getView().findViewById(R.id.expandable_list_view);
    }

    private static View child(ExpandableListView list, int group, int child) {
        // Builds the row straight from the adapter, with no view to reuse, so it need not be laid
        // out in the list. Positions are zero-based: (1, 1) is the second entry of the second
        // group.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /**
     * The settle lets the grid reload that the button starts finish before any assertion.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        run.settle();
    }

    /**
     * A fresh menu is created and prepared on each call, so item presence and icon reflect the
     * activity's state at that moment.
     */
    private Menu menu() {
        Menu menu = new RoboMenu(run.controller.get());
        run.controller.get().onCreateOptionsMenu(menu);
        run.controller.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    private int filterIcon() {
        // Returns the drawable resource the icon was made from, which the tests compare with the
        // active and inactive filter icons.
        return shadowOf(menu().findItem(R.id.action_filter).getIcon()).getCreatedFromResId();
    }

    /**
     * Searches through the search view of a freshly built menu, then settles the reload.
     */
    private void search(String text) {
        ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
        run.settle();
    }

    @Test
    public void checkedEnumeratorNarrowsTheGridUntilClearAll() throws Exception {
        run.start(CatalogueRun.orderIntent());
        AlertDialog dialog = openFilters();
        assertEquals("Filters", shadowOf(dialog).getTitle().toString());

        // Category's "Food - Live": the products under it, at any depth
        child(list(dialog), 1, 1).performClick();
        // The positive button applies the checked entries. Only products under the chosen category
        // entry remain.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Cricket Feed", "Mealworms"), run.shown(R.id.productNameTextView));
        assertEquals(R.drawable.ic_filter_active, filterIcon());

        // Search and filter apply together: "worm" narrows the two filtered products down to one.
        search("worm");
        assertEquals(Arrays.asList("Mealworms"), run.shown(R.id.productNameTextView));
        search("");

        // The negative button clears every filter, which brings back all six products and the
        // inactive icon.
        press(openFilters(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(6, run.shown(R.id.productNameTextView).size());
        assertEquals(R.drawable.ic_filter_inactive, filterIcon());
    }

    @Test
    public void eachFieldIsAGroupOfItsEnumeratorsWithFlattenedNames() throws Exception {
        run.start(CatalogueRun.orderIntent());
        ExpandableListAdapter adapter = list(openFilters()).getExpandableListAdapter();

        assertEquals(2, adapter.getGroupCount());
        assertEquals("Brand", adapter.getGroup(0).toString());
        List<String> category = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(1); i++) {
            category.add(adapter.getChild(1, i).toString());
        }
        // The child names flatten the tree depth first, each node right after its parent and its
        // path joined with " - ".
        assertEquals(Arrays.asList("Food", "Food - Live", "Food - Live - Crickets", "Food - Live - Worms",
                "Equipment", "Equipment - Heating", "Equipment - Lighting"), category);
    }

    @Test
    public void oneFieldGivesASpinnerPerLevelAndAppliesTheDeepestPick() throws Exception {
        // With custom field 1 deleted, only Category can filter, as the title shows, and the
        // dialog then shows one spinner per tree level.
        run.provider.getDatabase().delete("custom_fields", "_id = ?", new String[]{"1"});
        run.start(CatalogueRun.orderIntent());
        AlertDialog dialog = openFilters();
        assertEquals("Filters - Category", shadowOf(dialog).getTitle().toString());
        ViewGroup levels = (ViewGroup) shadowOf(dialog).getView();

        List<String> titles = new ArrayList<String>();
        int[] picks = {2, 1, 2}; // Food, Live, Worms
        for (int level = 0; level < 3; level++) {
            // Level views start at child 1 of the dialog view, so level n is child n + 1.
            View levelView = levels.getChildAt(level + 1);
            titles.add(CatalogueRun.text(levelView, R.id.levelTitleTextView));
            Spinner spinner = (Spinner) levelView.findViewById(R.id.categoryFilterSpinner);
            // Position 0 of each spinner is the no-selection entry, so the picks index the real
            // options from 1.
            assertEquals(run.controller.get().getString(R.string.no_selection), spinner.getItemAtPosition(0).toString());
            spinner.setSelection(picks[level]);
            // Settling after each pick lets any work the selection starts finish before the next
            // level is read.
            run.settle();
        }
        assertEquals(Arrays.asList("Department", "Group", "Kind"), titles);

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Only the deepest pick counts: Worms leaves Mealworms alone.
        assertEquals(Arrays.asList("Mealworms"), run.shown(R.id.productNameTextView));
    }

    @Test
    public void filterBeforeTheTreeIsLoadedShowsAToast() throws Exception {
        // The activity is built without settling, so its background tasks stay paused and the
        // category tree is never loaded.
        run.controller = Robolectric.buildActivity(ProductListActivity.class, CatalogueRun.orderIntent()).setup();

        run.controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));

        assertTrue(ShadowToast.showedToast(run.controller.get().getString(R.string.no_filters_available_toast)));
    }

    @Test
    public void noFilterItemWithoutFilterableFields() throws Exception {
        // Turning canFilter off for every field removes the filter menu item altogether.
        run.provider.getDatabase().execSQL("UPDATE custom_fields SET canFilter = ?", new Object[]{0});
        run.start(CatalogueRun.orderIntent());

        assertNull(menu().findItem(R.id.action_filter));
    }

    @Test
    public void appliedFiltersSurviveRecreation() throws Exception {
        run.start(CatalogueRun.orderIntent());
        AlertDialog dialog = openFilters();
        child(list(dialog), 0, 0).performClick(); // Brand ExoHeat
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // The applied check must be carried through the recreation. Settling lets the new activity
        // reload before the grid is read.
        run.controller.recreate();
        run.settle();

        assertEquals(Arrays.asList("Basking Lamp", "Heat Mat", "Thermostat"), run.shown(R.id.productNameTextView));
        assertEquals(R.drawable.ic_filter_active, filterIcon());
        View exoHeat = child(list(openFilters()), 0, 0);
        assertTrue(((CheckBox) exoHeat.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void oldCategoryTreeIsBuiltFromPipeSeparatedDescriptions() throws Exception {
        // Runs the tree task directly on the products uri, apart from the activity.
        GetOldCategoriesAsyncTask task = new GetOldCategoriesAsyncTask(
                RuntimeEnvironment.getApplication().getContentResolver());
        task.execute(ReptileContract.Products.CONTENT_URI);
        run.settle();

        // get is called only after settle has run the task on the paused executor. Called before,
        // it would wait on work that never runs.
        List<Category> top = task.get();
        assertEquals(Arrays.asList("Equipment", "Food", "Habitat"), namesOf(top));
        // Lighting comes before Heating, unlike the top level, so the test fixes the exact order
        // the task yields.
        assertEquals(Arrays.asList("Lighting", "Heating"), namesOf(top.get(0).getSubCategories()));
        Category live = top.get(1).getSubCategories().get(0);
        assertEquals(Arrays.asList("Live"), namesOf(top.get(1).getSubCategories()));
        assertEquals(Arrays.asList("Crickets", "Worms"), namesOf(live.getSubCategories()));
        // A category with no children keeps a null list rather than an empty one.
        assertNull(top.get(2).getSubCategories());
    }

    private static List<String> namesOf(List<Category> categories) {
        List<String> names = new ArrayList<String>();
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names;
    }
}
