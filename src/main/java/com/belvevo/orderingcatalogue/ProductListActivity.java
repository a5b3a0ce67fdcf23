/*
 * Shows products as a searchable, filterable grid of cards where the user sets quantities, then
 * hands the chosen order back to the caller as three parallel arrays of order unit ids, quantities
 * and per-order-unit prices. onCreate reads the currency, customer, warehouse and any preselected
 * order, restores saved state, and starts one cursor loader whose URI carries the search term and
 * selected filter ids. Search text changes and the filter dialog's buttons restart that same
 * loader with new callbacks. Quantities live in the adapter keyed by product id, and the title
 * total is recomputed whenever the adapter reports a change. When exactly one filterable field
 * exists the filter dialog shows cascading spinners; otherwise it shows an expandable checklist.
 */
package com.belvevo.orderingcatalogue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.belvevo.orderingcatalogue.contentProviderHelper.OrderUnitQueryHelper;
import com.belvevo.orderingcatalogue.contentProviderHelper.PriceHelper;
import com.belvevo.orderingcatalogue.filters.FilterableExpandableAdapter;
import com.belvevo.orderingcatalogue.filters.FilterableItem;
import com.belvevo.orderingcatalogue.filters.GetFilterItemsAsyncTask;
import com.belvevo.orderingcatalogue.filters.SingleFilterableFieldAdapter;
import com.belvevo.orderingcatalogue.util.Keyboard;
import com.belvevo.reptile.orderplugin.CustomOrder;
import com.belvevo.reptile.provider.ReptileContract;

import io.fabric.sdk.android.Fabric;

import it.gmariotti.cardslib.library.view.CardGridView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ProductListActivity extends Activity {

    /**
     * Bundle keys shared by onSaveInstanceState and restoreInstanceState; the writer and the
     * reader must use the same names.
     */
    private static final String LAST_SEARCH_TERM_KEY_NAME = "ProductListActivity.LastSearchTerm";
	private static final String QUANTITIES_KEY_NAME = "ProductListActivity.QuantityState";
    private static final String PRICES_KEY_NAME = "ProductListActivity.PriceState";
    private static final String SELECTED_CATEGORIES_KEY_NAME = "ProductListActivity.SelectedCategories";
    private static final String CATEGORIES_KEY_NAME = "ProductListActivity.Categories";
	private static final String SELECTED_FILTER_ITEMS_KEY_NAME = "ProductListActivity.SelectedFilters";
    /**
     * Columns requested by the product search loader in onCreateLoader.
     */
    private static final String[] PRODUCT_PROJECTION = new String[] {ReptileContract.Products._ID, ReptileContract.Products.NAME, ReptileContract.Products.CODE};
    private static final String LOG_TAG = ProductListActivity.class.getName();
    /**
     * Fallback when the configuration table has no row or the query throws
     * IllegalArgumentException.
     */
    private static final String DEFAULT_CURRENCY_CODE = "ZAR";
    private ProductCardCursorAdapter mProductListAdapter;
    private NumberFormat mCurrencyFormatter;
    private View mCurrentFocusedView;
    /**
     * Set only by the cancel action, so finish skips building result data and RESULT_CANCELED
     * stays as the result.
     */
    private boolean mCancel = false;
    /**
     * Unit prices from the launching intent, keyed by product id; getPrice prefers these over
     * PriceHelper. Null when no preselected order was given.
     */
    private SparseArray<Double> mPreselectedPrices;
    private int mCustomerId;
    private PriceHelper mPriceHelper;
    /**
     * One id for initLoader and every restartLoader, so each new search or filter replaces the
     * previous query instead of adding a second loader.
     */
    private int LOADER_ID = 7989;
    private FilterableExpandableAdapter mFilterAdapter;
    /**
     * Shared with the adapter; onPause removes every callback and message still pending on it.
     */
    private Handler mHandler;
    /**
     * Decided once in onCreate and used only to pick the menu resource.
     */
    private boolean mFilteringEnabled = false;
    /**
     * Null until the async task finishes, unless restored from saved state; launchFilterDialog
     * checks for that.
     */
    private ArrayList<FilterableItem> mFilterItems;
    /**
     * Starts empty, so the first load searches with an empty term; applySearchFilter compares
     * against it to skip redundant restarts.
     */
    private CharSequence mLastSearchTextApplied = "";
    /**
     * Ids sent as filter query parameters; null or empty means no filter is active.
     */
    private HashSet<Integer> mSelectedFilterItems;
	/**
	 * One spinner per category level, index equal to level; rebuilt each time the spinner dialog
	 * opens.
	 */
	private List<Spinner> mFilterSpinnerLevels;
	/**
	 * Count of levels whose saved spinner value has already been applied during the current
	 * restore cascade.
	 */
	private int mExistingFilterSelectionLevelRead;
	/**
	 * Selected category per spinner level, keyed by level; a null value means nothing chosen at
	 * that level.
	 */
	private SparseArray<FilterableItem> mSetFilterSpinnerValues;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Crash reporting starts before the rest of setup so setup failures can be reported.
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_product_list);
        
        String currencyCode = getCurrencyCode();
        
        mCustomerId = getCustomerId();
        
        // Runs a synchronous provider query; the result only changes which menu is inflated.
        mFilteringEnabled = hasFilterableFields();
        mHandler = new Handler();
        // The adapter must exist before setPreselectedOrderData and restoreInstanceState, which
        // both write quantities and prices into it; restored state is applied second and so
        // replaces the intent's preselection.
        mProductListAdapter = new ProductCardCursorAdapter(this, mHandler, 
        mCustomerId, getWarehouseId(), getProductCodePriority(), currencyCode);
        setPreselectedOrderData();
        restoreInstanceState(savedInstanceState);
		// The callbacks carry mLastSearchTextApplied, so after a restore the previous search term
		// is queried again.
		getLoaderManager().initLoader(LOADER_ID, null, createLoaderCallback());

		// Every change to quantities in the adapter refreshes the title totals.
		mProductListAdapter.setDataChangeNotifier(new ProductCardCursorAdapter.IDataChangedNotifier(){
			public void onDataChanged() {
				updateTotals();
			}
		});
        // Remembers the focused quantity field so scrolling can clear its focus and hide the
        // keyboard.
        mProductListAdapter.setEditTextFocusChanged(new ProductCardCursorAdapter.IFocusChangedListener(){
			public void onViewGainedFocus(View v) {
				ProductListActivity.this.viewGainedFocus(v);
			}
        });
        mProductListAdapter.setOnProductImageClickedImageListener(new OnProductImageClickedListener(new OnProductImageClickedListener.IOnValidImageUriClicked(){
			public void onUriImageClicked(Uri uri) {
				onImageClicked(uri);
			}
        }));
        mProductListAdapter.notifyDataSetChanged();
        mCurrencyFormatter = DoubleFormatterFactory.getDoubleCurrencyFormatter(currencyCode);
        mPriceHelper = new PriceHelper(this);
        // Skips the async load when restoreInstanceState already supplied mFilterItems.
        initFilter();
    }

	/**
	 * Uses the currency column of the first configuration row; an empty table or an
	 * IllegalArgumentException from the query leaves the ZAR default.
	 */
	private String getCurrencyCode() {
        String currencyCode = DEFAULT_CURRENCY_CODE;
        try {
            Cursor configurationResult = getContentResolver().query(ReptileContract.Configuration.CONTENT_URI, new String[]{ReptileContract.Configuration.CURRENCY}, null, null, null);
            if (configurationResult.getCount() > 0) {
                configurationResult.moveToFirst();
                currencyCode = configurationResult.getString(configurationResult.getColumnIndex(ReptileContract.Configuration.CURRENCY));
            } else {
                currencyCode = DEFAULT_CURRENCY_CODE;
            }
            configurationResult.close();
        } catch (IllegalArgumentException e) {

        }
        return currencyCode;
    }

    /**
     * True when at least one product custom field matches the filterable selection; the cursor is
     * closed in finally even if getCount throws.
     */
    private boolean hasFilterableFields() {
		Cursor productCustomFields = null;
		try{
        	productCustomFields = getContentResolver().query(ReptileContract.ProductCustomFields.CONTENT_URI, 
					new String[]{ReptileContract.ProductCustomFields._ID},
					GetFilterItemsAsyncTask.FILTERABLE_SELECTION, 
					GetFilterItemsAsyncTask.FILTERABLE_SELECTION_ARGS, null);
			return productCustomFields.getCount() != 0;
		}finally{
			if(productCustomFields!=null){
				productCustomFields.close();
			}
		}
    }
	
	/**
	 * True when exactly one filterable field was loaded, which selects the cascading spinner
	 * dialog. mFilterItems must not be null when this is called.
	 */
	private boolean getOldFilteringEnabled(){
		 return (mFilterItems.size() == 1);
	}
	
	/**
	 * Uses the current search term, so applying or clearing filters keeps the search text in
	 * force.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> createLoaderCallback() {
		return new LoaderCallbacksImplementation(mLastSearchTextApplied.toString());
	}
    
    /**
     * A missing extra means false, so products sort by name.
     */
    private boolean getProductCodePriority(){
    	Boolean result;
    	result = getBooleanExtra(CustomOrder.CODE_OVER_NAME_PRIORITY_EXTRA);
    	return result == null ? false:result;
    }
    
    private void initFilter() {
        if (mFilterItems == null) {
            // The result is assigned in onPostExecute on the main thread; until then the filter
            // action shows the no-filters toast.
            GetFilterItemsAsyncTask filterableFieldsTask = new GetFilterItemsAsyncTask(getContentResolver()) {
                @Override
                protected void onPostExecute(ArrayList<FilterableItem> result) {
                    super.onPostExecute(result);
                    mFilterItems = result;
                }
            };
            filterableFieldsTask.execute(ReptileContract.ProductCustomFields.CONTENT_URI);
        }
    }

    /**
     * Preselection happens only when all three arrays are present and of equal length; a length
     * mismatch logs a warning and nothing is preselected. Example: order unit with multiplier 12,
     * quantity 2 and price 60 becomes product quantity 24 at unit price 5.
     */
    private void setPreselectedOrderData() {
        Intent intent = getIntent();
        if ((intent.hasExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA) &&
                intent.hasExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA) &&
                intent.hasExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA))) {

            int[] orderUnitIds = intent.getIntArrayExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA);
            double[] quantities = intent.getDoubleArrayExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA);
            double[] prices = intent.getDoubleArrayExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA);
            
            if(orderUnitIds.length == quantities.length && orderUnitIds.length == prices.length){
                SparseArray<Double> preselectedPrices = new SparseArray<>();
                SparseArray<Double> preselectedProductQuantities = new SparseArray<>();
            	
                for(int i = 0; i<orderUnitIds.length; i++){
                    int orderUnitId = orderUnitIds[i];
                    Uri orderUnitUri = ContentUris.withAppendedId(ReptileContract.OrderUnits.ITEM_URI, orderUnitId);
                    
                    // Each order unit id is looked up for its product and multiplier; an id with
                    // no row is skipped entirely.
                    Cursor orderUnitCursor = getContentResolver().query(orderUnitUri, new String[]{ReptileContract.OrderUnits.PRODUCT_ID, ReptileContract.OrderUnits.MULTIPLIER}, null, null, null);
                    if(orderUnitCursor.getCount() != 0){
                        orderUnitCursor.moveToFirst();
                        int columnIndex = orderUnitCursor.getColumnIndex(ReptileContract.OrderUnits.PRODUCT_ID);
                        int productID = orderUnitCursor.getInt(columnIndex);
                        columnIndex = orderUnitCursor.getColumnIndex(ReptileContract.OrderUnits.MULTIPLIER);
                        double multiplier = orderUnitCursor.getDouble(columnIndex);
                        
                        double quantity = quantities[i];
                        double productQuantity = quantity * multiplier;
                        
                        double price = prices[i];
                        // NULL_PRICE_VALUE marks no price, so nothing is stored and getPrice falls
                        // back to PriceHelper; a later order unit of the same product overwrites
                        // an earlier unit price.
                        if(price != CustomOrder.NULL_PRICE_VALUE) {
                            //Price is given per order unit; divide by the multiplier to get the price per one of the product
                            double unitPrice = price/multiplier;
                            preselectedPrices.put(productID, unitPrice);
                        }
                        // Several order units of one product are summed in product units, e.g. 2
                        // boxes of 12 plus 3 singles gives 27.
                        if (preselectedProductQuantities.indexOfKey(productID) >= 0){
                            productQuantity+=preselectedProductQuantities.get(productID);
                        }
                        
                        // A sum of zero or less is not stored, but an earlier positive entry for
                        // the same product is left in place.
                        if(productQuantity>0){//Ignore 0 product quantities.
                          preselectedProductQuantities.put(productID, productQuantity);  
                        }
                    }
                    orderUnitCursor.close();
                }
                
                // The same price array is kept for getPrice so totals and the result use the
                // preselected unit prices.
                mProductListAdapter.setPrices(preselectedPrices);
                mProductListAdapter.setProductQuantities(preselectedProductQuantities);
                mPreselectedPrices = preselectedPrices;
            } else {
                Log.w(LOG_TAG, "Failed to load order data. Array lengths are different.");
            }
        }
    }

    protected void viewGainedFocus(View v) {
        // Kept so clearFocus can drop this view's focus when the grid scrolls.
        mCurrentFocusedView = v;
    }

    private int getCustomerId() {
    	// A missing extra becomes customer 0 with a warning.
    	Integer customerID = getIntExtra(CustomOrder.CUSTOMER_ID_EXTRA);
    	if(customerID == null){
    		customerID = 0;
    		Log.w(LOG_TAG, "Customer id not found in intent");
    	}
    	return customerID;
	}

    private Integer getWarehouseId() {
    	// May be null and is passed to the adapter as is.
    	return getIntExtra(CustomOrder.WAREHOUSE_ID_EXTRA);
	}

    /**
     * Returns null rather than 0 when there are no extras or no such key, so callers can tell
     * absence from a real 0.
     */
    private Integer getIntExtra(String extraName) {
    	Bundle extras = getExtras();
		Integer extraInteger = null;
		if(extras!=null){
			if(extras.containsKey(extraName)){
				extraInteger = extras.getInt(extraName);
			}
		}
		return extraInteger;
	}

	/**
	 * Same as getIntExtra: null means the extra is absent, not false.
	 */
	private Boolean getBooleanExtra(String extraName) {
    	Bundle extras = getExtras();
		Boolean extraBoolean = null;
		if(extras!=null){
			if(extras.containsKey(extraName)){
				extraBoolean = extras.getBoolean(extraName);
			}
		}
		return extraBoolean;
	}

    /**
     * Null when the activity has no intent or the intent carries no extras.
     */
    private Bundle getExtras() {
		Bundle extras = null;
    	Intent intent = getIntent();
    	if(intent!=null){
    		extras = intent.getExtras();
    	}
		return extras;
	}

	/**
	 * With no items the title is the app name; otherwise it shows the count, a plural word and the
	 * formatted total.
	 */
	private void updateTotals() {
        String newTitle;
        int items = getItemsCount();
        double priceTotal = getPriceTotal();
        
        if(items == 0){
            newTitle = getString(R.string.app_name);
        }else{
            String itemsPlural = getResources().getQuantityString(R.plurals.items, items);
            // Locale.US fixes how the count is written regardless of device locale; the total uses
            // the currency formatter.
            newTitle = String.format(Locale.US, "%d %s. Total: %s", items, itemsPlural, mCurrencyFormatter.format(priceTotal));
        }
        
        getActionBar().setTitle(newTitle);
    }

    /**
     * Sums quantity times unit price per product; products with no price add nothing. Example: 24
     * units at 5 plus 3 units without a price gives 120.
     */
    private double getPriceTotal() {
        double total = 0;
        SparseArray<Double> productQuantities = mProductListAdapter.getProductQuantities();
        
        for (int i = 0; i<productQuantities.size(); i++){
            Double quantity = productQuantities.valueAt(i);
            int productID = productQuantities.keyAt(i);
            Double price = getPrice(productID);
            if(price!=null && quantity !=null){
                total += (quantity * price);
            }
        }
        
        return total;
    }

    private Double getPrice(int productID) {
        // A preselected unit price wins over the customer price from PriceHelper whenever the
        // product has one.
        return (mPreselectedPrices != null && mPreselectedPrices.indexOfKey(productID)>=0)?mPreselectedPrices.get(productID):mPriceHelper.getPriceForProduct(productID, mCustomerId);
    }

    /**
     * Each quantity is added to an int, so the compound assignment truncates after every step:
     * quantities 2 and 1.5 give 2 then 3.5, stored as 3.
     */
    private int getItemsCount() {
        int items = 0;
        SparseArray<Double> productQuantities = mProductListAdapter.getProductQuantities();
        
        for (int i = 0; i<productQuantities.size(); i++){
            items+=productQuantities.valueAt(i);
        }
        
        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The menu with the filter action is used only when filterable fields existed at create
		// time.
		int menuResource = R.menu.product_list;
		if(mFilteringEnabled) {
			menuResource = R.menu.product_list_filter;
		}
		getMenuInflater().inflate(menuResource, menu);
        setupSearchView(menu);
        return true;
    }

	/**
	 * The search view starts with the last applied term so a recreated activity shows the same
	 * query. Submit is consumed and does nothing; every text change goes to applySearchFilter.
	 */
	private void setupSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQuery(mLastSearchTextApplied, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
			public boolean onQueryTextChange(String newText) {
				setFilterOnListView(newText);
                return true;
			}
		});
    }

	protected void setFilterOnListView(String newText) {
		applySearchFilter(newText);
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // mCancel is set before finish so the finish override does not replace RESULT_CANCELED
            // with result data.
            case R.id.action_cancel:
                mCancel = true;
                result = true;
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_save:
                // Save finishes only when at least one product has a quantity; otherwise the tap
                // is consumed and the screen stays open.
                if(mProductListAdapter.getProductQuantities().size()!=0){
                    finish();
                }
                result = true;
                break;
			case R.id.action_filter: 
				result = true;
				launchFilterDialog();
				break;
            default:
                break;
        }

        // Items not handled here fall through to the framework.
        return result || super.onOptionsItemSelected(item);
    }

	/**
	 * The dialog opens only once filter items are loaded and non-empty; Clear all and Filter each
	 * restart the product loader.
	 */
	private void launchFilterDialog() {
		if(mFilterItems != null && mFilterItems.size() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.filters);
			
			builder.setNegativeButton(R.string.clear_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					clearAllFiltersPressed();
				}
			});
			builder.setPositiveButton(R.string.filter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					applyFilterPressed();
				}
			});
			
			View filterView;
			
			// With a single filter field the title adds that field's name and the body is the
			// spinner cascade.
			if(getOldFilteringEnabled()) {
				String filtersBaseString = getString(R.string.filters);
				builder.setTitle(String.format("%s - %s", filtersBaseString, mFilterItems.get(0).getName()));
				filterView = createViewForOlderFilter();
			} else {
				builder.setTitle(R.string.filters);
				filterView = createViewForFilter();
			}
			
			builder.setView(filterView);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
        	Toast.makeText(this, R.string.no_filters_available_toast, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * The expandable adapter is built once and reused across dialogs; each opening passes it the
	 * last applied selection, or an empty set when none was applied.
	 */
	@SuppressLint("InflateParams")
	private View createViewForFilter() {
		View rootView = getLayoutInflater().inflate(R.layout.filter_root_layout, null, false);
		ExpandableListView expandableListview = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view);
		HashSet<Integer> selectedItems = mSelectedFilterItems;
		if(selectedItems == null) {
			selectedItems = new HashSet<Integer>();
		}
		if(mFilterAdapter == null) {
			mFilterAdapter = new FilterableExpandableAdapter(mFilterItems, this);
		}
		mFilterAdapter.setSelectedFilterItems(selectedItems);
		expandableListview.setAdapter(mFilterAdapter);
		return rootView;
	}
	

    /**
     * Builds one labelled spinner per category level down to the deepest subcategory; only level 0
     * gets its options here, and deeper levels are filled by OnSpinnerFilterItemSelected as
     * selections cascade. Example: root, child, grandchild gives depth 2, so two spinners listing
     * children and then the chosen child's subcategories.
     */
    private View createViewForOlderFilter() {
        mFilterSpinnerLevels = new ArrayList<>();
        mExistingFilterSelectionLevelRead = 0;
        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.filter_root_layout, null, false);
        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
        int maxCategoryDepth = getMaxCategoryDepth();
        ArrayList<FilterableItem> firstLevelItems = new ArrayList<>();
        FilterableItem rootFilterField = mFilterItems.get(0);
        firstLevelItems.add(rootFilterField);
        for (int level = 0; level < maxCategoryDepth; level++) {
            View levelView = inflater.inflate(R.layout.category_level_view, rootLayout, false);
            TextView textView = (TextView) levelView.findViewById(R.id.levelTitleTextView);
            textView.setText(getCategoryTitleText(level));
            Spinner spinner = (Spinner) levelView.findViewById(R.id.categoryFilterSpinner);
            if (level == 0) {
                BaseAdapter categoryAdapter = SingleFilterableFieldAdapter.createCategoryAdapter(this, rootFilterField.getSubCategories());
                spinner.setAdapter(categoryAdapter);
            }
            spinner.setOnItemSelectedListener(new OnSpinnerFilterItemSelected(level));
            
            mFilterSpinnerLevels.add(spinner);
            rootLayout.addView(levelView);
        }
        
        // Only level 0 is selected from saved values here; that selection fires onItemSelected,
        // which restores the deeper levels in turn. A position below 0 means the saved item is not
        // in the list, so nothing is selected but the level still counts as read.
        int level = 0;
		if(mSetFilterSpinnerValues != null){
			boolean animateSpinnerSelection = true;
			for (Spinner spinner : mFilterSpinnerLevels) {
				FilterableItem setFilterForLevel = mSetFilterSpinnerValues.get(level);
				if(setFilterForLevel != null){
					if(level == 0){
						int position = ((ArrayAdapter)spinner.getAdapter()).getPosition(setFilterForLevel);
						if(position>=0){
							spinner.setSelection(position, animateSpinnerSelection);
						}
						mExistingFilterSelectionLevelRead++;
					}
				}
				level++;
			}
		}
        
        return rootView;
    }

    /**
     * Listener for one spinner level: records the choice at its level, rebuilds the next level's
     * options from the chosen item's subcategories, and empties every deeper level.
     */
    private final class OnSpinnerFilterItemSelected  implements AdapterView.OnItemSelectedListener{

		private int mLevel;
		
		public OnSpinnerFilterItemSelected(int level) {
			mLevel = level;
		}

		public void onItemSelected(AdapterView<?> parent,
				View view, int position, long id) {
			// The chosen item comes from a tag on the selected row view; a null item leaves the
			// next level without options.
			FilterableItem selectedNode = (FilterableItem) view.getTag(R.id.category_on_spinner_view_tag_id);
			setSelectedSpinnerFilter(selectedNode);
			
			int nextLevelIndex = mLevel + 1;
			// The last level has no next level to refill.
			if(nextLevelIndex <= (mFilterSpinnerLevels.size() - 1)){
				Spinner spinner = mFilterSpinnerLevels.get(nextLevelIndex);
				SingleFilterableFieldAdapter adapter = null;
	
				List<FilterableItem> subcategories = null;
				if(selectedNode != null){
				    subcategories = selectedNode.getSubCategories();
				}
				if(selectedNode != null && subcategories != null){
					adapter = SingleFilterableFieldAdapter.createCategoryAdapter(ProductListActivity.this, subcategories);
				}
				
				// A null adapter empties the next spinner when the chosen item has no
				// subcategories.
				spinner.setAdapter(adapter);
				
				boolean readingSpinnerIndexFromSavedValues = false;
				if(adapter != null ){
					// True only during the restore cascade: level 0 sets the counter to 1, then
					// each refill moves it one ahead, so a later manual change at a lower level no
					// longer reapplies saved values. mSetFilterSpinnerValues is not null here
					// because setSelectedSpinnerFilter created it above.
					if(nextLevelIndex >= mExistingFilterSelectionLevelRead){
						FilterableItem selectedNextLevelCategory = mSetFilterSpinnerValues.get(nextLevelIndex);
						int nextLevelPosition = adapter.getPosition(selectedNextLevelCategory);
						if(nextLevelPosition>=0){
							spinner.setSelection(nextLevelPosition);
						}
						mExistingFilterSelectionLevelRead++;
						readingSpinnerIndexFromSavedValues = true;
					}
				}
				// When the next level gets no options, its stored value is cleared so a stale
				// deeper choice is not used as the filter.
				if(adapter == null && nextLevelIndex <= mExistingFilterSelectionLevelRead){
					mSetFilterSpinnerValues.put(nextLevelIndex, null);
				}
				// Every level below the next loses its options; stored values there are kept only
				// while the restore cascade is reading them.
				for(int i = nextLevelIndex + 1 ; i < mFilterSpinnerLevels.size(); i++){
					mFilterSpinnerLevels.get(i).setAdapter(null);
					if(!readingSpinnerIndexFromSavedValues){
						mSetFilterSpinnerValues.put(i, null);
					}
				}
			}
			
		}

		/**
		 * Creates the map on first use; null choices are stored too and are skipped by
		 * getFilterItemIDsFromSelection and setSelectedOldFilterToBundle.
		 */
		private void setSelectedSpinnerFilter(FilterableItem selectedCategory) {
			if(mSetFilterSpinnerValues == null){
				mSetFilterSpinnerValues = new SparseArray<>();
			}
			mSetFilterSpinnerValues.put(mLevel, selectedCategory);
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}

    	
    }

    
    /**
     * Asks the provider for the name of the given level of the single filter field's hierarchy;
     * with no matching row the generic filter string is used.
     */
    private CharSequence getCategoryTitleText(int currentLevel) {
        Uri.Builder uriBuilder = ReptileContract.CustomFieldDefinitionColumns.CONTENT_URI.buildUpon();
        uriBuilder.appendPath(Integer.valueOf(mFilterItems.get(0).getId()).toString());
        uriBuilder.appendPath(ReptileContract.CustomFieldEnumerationHierarchicalLevels.CHILD_ITEMS_PATH);
        Cursor levelQuery = getContentResolver().query(uriBuilder.build(), 
        		new String[]{ReptileContract.CustomFieldEnumerationHierarchicalLevels.NAME}, 
        		"level = ?", 
        		new String[]{Integer.valueOf(currentLevel).toString()}, null);
        String titleText;
        if(levelQuery.getCount() == 0){
            titleText = getString(R.string.filter);
        }else{
            levelQuery.moveToFirst();
            int columnIndex = levelQuery.getColumnIndex(ReptileContract.CustomFieldEnumerationHierarchicalLevels.NAME);
            titleText = levelQuery.getString(columnIndex);
        }
        levelQuery.close();
        return titleText;
    }


    /**
     * Deepest subcategory level across all filter items, counting the item itself as depth 0; an
     * item without subcategories gives 0, so no spinners are built.
     */
    private int getMaxCategoryDepth() {
        int maxDepth = 0;
        for (FilterableItem item : mFilterItems) {
            int itemDepth = Math.max(maxDepth, getDepth(item, 0));
            if (itemDepth > maxDepth) {
                maxDepth = itemDepth;
            }
        }
        return maxDepth;
    }

    /**
     * Recurses through subcategories, returning the largest depth reached below currentItem; a
     * null subcategory list ends that branch.
     */
    private int getDepth(FilterableItem currentItem, int currentDepth) {
        int maxDepth = currentDepth;
        List<FilterableItem> subCategories = currentItem.getSubCategories();
        if (subCategories != null) {
            for (FilterableItem subCategory : subCategories) {
                int depth = Math.max(currentDepth, getDepth(subCategory, currentDepth + 1));
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
            }
        }

        return maxDepth;
    }
	
	/**
	 * The checklist selection is copied into a new set; the spinner mode keeps only the deepest
	 * chosen category. The loader then restarts with the current search term and the menu is
	 * invalidated so the filter icon updates.
	 */
	protected void applyFilterPressed() {
		if(!getOldFilteringEnabled()) {
			mSelectedFilterItems = new HashSet<>(mFilterAdapter.getSelectedFilterItems());
		} else {
			mSelectedFilterItems = getFilterItemIDsFromSelection(mSetFilterSpinnerValues);
		}
		
		LoaderManager.LoaderCallbacks<Cursor> callback = createLoaderCallback();
		getLoaderManager().restartLoader(LOADER_ID, null, callback);
		
		invalidateOptionsMenu();
		
	}
	
	/**
	 * Keeps the id of the highest level that has a non-null choice. Example: level 0 Drinks, level
	 * 1 Soft drinks, level 2 null gives only the Soft drinks id. No choice at all gives an empty
	 * set, which counts as no filter.
	 */
	private HashSet<Integer> getFilterItemIDsFromSelection(
			SparseArray<FilterableItem> selectedFilters) {
		HashSet<Integer> filterItemIds = new HashSet<>();

        int maxSelectedLevel = -1;
        
		for(int i = 0; i<selectedFilters.size(); i++){
			Integer key = selectedFilters.keyAt(i);
			FilterableItem selectedFilterItem = selectedFilters.get(key);
			if(selectedFilterItem != null){
				if (key > maxSelectedLevel) {
					maxSelectedLevel = key;
					filterItemIds.clear();
					filterItemIds.add(selectedFilters.get(key).getId());
				}
			}
		}
        
		return filterItemIds;
	}

	/**
	 * Drops both kinds of selection and reloads without filter parameters while keeping the search
	 * term.
	 */
	protected void clearAllFiltersPressed() {
		mSelectedFilterItems = null;
		mSetFilterSpinnerValues = null;
		
		LoaderManager.LoaderCallbacks<Cursor> callback = createLoaderCallback();
		getLoaderManager().restartLoader(LOADER_ID, null, callback);
		
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
	    super.onStart();
		// onStart runs again after every stop, so the adapter is attached only the first time.
		CardGridView cardListViewGrid = (CardGridView) findViewById(R.id.cardGrid);
        if(cardListViewGrid.getAdapter() == null){
		  cardListViewGrid.setAdapter(mProductListAdapter);
        }
        cardListViewGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            // Any change of scroll state clears the focused quantity field and hides the keyboard.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onViewScrolled();
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // The title is refreshed here only when quantities exist; otherwise it keeps whatever it
        // already shows.
        if(mProductListAdapter.getProductQuantities().size()!=0){
            updateTotals();    
        }
	}
	
	protected void onViewScrolled() {
		clearFocus();
	}
	
	/**
	 * The keyboard is hidden only when the remembered view still holds focus.
	 */
	public void clearFocus() {
		if(mCurrentFocusedView != null && mCurrentFocusedView.hasFocus()){
            mCurrentFocusedView.clearFocus();
            Keyboard.hideKeyboard(ProductListActivity.this);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops work the adapter posted on the shared handler from running while the activity is
		// paused.
		mHandler.removeCallbacksAndMessages(null);
	}

    /**
     * Every finish except the cancel action, including the back key's default, sets RESULT_OK with
     * the current order.
     */
    public void finish() {
        if(!mCancel){
           setResultData(); 
        }
        super.finish();
    }

    private void setResultData() {
        Intent resultData = getResultDataFromOrder();
        setResult(RESULT_OK, resultData);
    }

    /**
     * Converts each product quantity to the product's smallest order unit: quantity is divided by
     * the multiplier and the unit price multiplied by it. Example: 24 units, multiplier 6, unit
     * price 5 gives 4 order units at 30.
     */
    private Intent getResultDataFromOrder(){
        SparseArray<Double> productQuantityMap = mProductListAdapter.getProductQuantities();
        int size = productQuantityMap.size();
        
        int[] orderUnitIds = new int[size];
        double[] quantities = new double[size];
        double[] priceForOrderUnit = new double[size];
        for(int i = 0; i < size; i++){
            int productId = productQuantityMap.keyAt(i);
            Double quantity = productQuantityMap.get(productId);
            Double price = getPrice(productId);
            // A null quantity throws; a zero quantity is only logged to Crashlytics as a non-fatal
            // and still returned.
            if(quantity == null) {
                throw new IllegalStateException("Null quantity is not valid");
            }
            if (quantity == 0) {
                CrashlyticsCore.getInstance().logException(new IllegalStateException("Zero quantity is not valid"));
            }
            OrderUnitMultiplier orderUnitMultiplier = getSmallestOrderUnitIdAndMultiplier(productId);
            if (orderUnitMultiplier != null) {
                orderUnitIds[i] = orderUnitMultiplier.orderUnitId;
                quantities[i] = quantity / orderUnitMultiplier.multiplier;
                if (price != null) {
                    priceForOrderUnit[i] = price * orderUnitMultiplier.multiplier; //Price is per 1 unit of a product. This changes the price to the price of 1 order unit.
                } else {
                    priceForOrderUnit[i] = CustomOrder.NULL_PRICE_VALUE;
                }
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(CustomOrder.ORDER_UNIT_ID_INT_ARRAY_EXTRA, orderUnitIds);
        resultIntent.putExtra(CustomOrder.QUANTITY_DOUBLE_ARRAY_EXTRA, quantities);
        resultIntent.putExtra(CustomOrder.PRICE_DOUBLE_ARRAY_EXTRA, priceForOrderUnit);
        
        return resultIntent;
    }
    
    /**
     * The helper's cursor is ordered by ascending multiplier, so its first row is the smallest
     * order unit; null when the product has no order units.
     */
    private OrderUnitMultiplier getSmallestOrderUnitIdAndMultiplier(int productId){
        OrderUnitMultiplier orderUnitMultiplier = null;
        Cursor orderUnits = OrderUnitQueryHelper.orderUnitAscMultiplierCursor(this, productId);
        if(orderUnits.getCount()>0){
            orderUnits.moveToFirst();
            int columnIndex = orderUnits.getColumnIndex(ReptileContract.OrderUnits._ID);
            int orderUnitId = orderUnits.getInt(columnIndex);
            columnIndex = orderUnits.getColumnIndex(ReptileContract.OrderUnits.MULTIPLIER);
            double multiplier = orderUnits.getDouble(columnIndex);
            orderUnitMultiplier = new OrderUnitMultiplier(orderUnitId, multiplier);
        }
        orderUnits.close();
        return orderUnitMultiplier;
    }
    
    /**
     * Pairs an order unit id with how many product units one order unit holds.
     */
    public class OrderUnitMultiplier {
        int orderUnitId;
        double multiplier;

        public OrderUnitMultiplier(int orderUnitId, double multiplier) {
            this.orderUnitId = orderUnitId;
            this.multiplier = multiplier;
        }
    }

    /**
     * Reached after invalidateOptionsMenu; the icon shows whether any filter id is applied. A menu
     * without the filter action is left alone.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem filterItem = menu.findItem(R.id.action_filter);
		if(filterItem != null) {
			if(anyFiltersActive()) {
				filterItem.setIcon(R.drawable.ic_filter_active);
			} else {
				filterItem.setIcon(R.drawable.ic_filter_inactive);
			}
		}
		return true;
	}


	private boolean anyFiltersActive() {
		return mSelectedFilterItems != null && mSelectedFilterItems.size() !=0;
	}
	
	/**
	 * restoreInstanceState has already run in onCreate; here the same bundle is applied again
	 * after onStart.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(savedInstanceState);
	}
	
	/**
	 * SparseArray is not Serializable, so quantities and prices are wrapped in
	 * SerialisableSparseArray. Filter items are saved so a restored activity skips the async
	 * reload.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		SparseArray<Double> quantities = mProductListAdapter.getProductQuantities();
        SparseArray<Double> prices = mProductListAdapter.getPrices();
        SerialisableSparseArray<Double> serialisableQuantitiesSparseArray = new SerialisableSparseArray<Double>(quantities);
        outState.putSerializable(QUANTITIES_KEY_NAME, serialisableQuantitiesSparseArray);
        SerialisableSparseArray<Double> serialisablePricesSparseArray = new SerialisableSparseArray<Double>(prices);
        outState.putSerializable(PRICES_KEY_NAME, serialisablePricesSparseArray);
        outState.putSerializable(CATEGORIES_KEY_NAME, mFilterItems);
        
        setSelectedFilterToBundle(outState);
        
        outState.putString(LAST_SEARCH_TERM_KEY_NAME, mLastSearchTextApplied.toString());
        
		setSelectedOldFilterToBundle(outState);
	}

	private void setSelectedFilterToBundle(Bundle outState) {
		// Written only when set; a missing key reads back as null, meaning no filter.
		if(mSelectedFilterItems != null) {
			outState.putSerializable(SELECTED_FILTER_ITEMS_KEY_NAME, mSelectedFilterItems);
		}
	}
	
	/**
	 * Saves only levels with a non-null choice, and always writes the key, possibly with an empty
	 * array.
	 */
	private void setSelectedOldFilterToBundle(Bundle outState) {
		SparseArray<FilterableItem> selectedCategories = new SparseArray<>();
		if(mSetFilterSpinnerValues != null){
			for(int i = 0; i<mSetFilterSpinnerValues.size(); i++){
				int key = mSetFilterSpinnerValues.keyAt(i);
				FilterableItem category = mSetFilterSpinnerValues.get(key);
				if(category != null){
					selectedCategories.put(key, category);
				}
			}
		}
		SerialisableSparseArray<FilterableItem> selectedFilterLevelsSparseArray = new SerialisableSparseArray<>(selectedCategories);
		outState.putSerializable(SELECTED_CATEGORIES_KEY_NAME, selectedFilterLevelsSparseArray);
	}

	/**
	 * Expects a bundle written by onSaveInstanceState, with every key present; quantities and
	 * prices go straight into the adapter.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
            Serializable deSerialisedQuantitiesObject = savedInstanceState.getSerializable(QUANTITIES_KEY_NAME);
            Serializable deserialisedPrices = savedInstanceState.getSerializable(PRICES_KEY_NAME);
            @SuppressWarnings("unchecked")SerialisableSparseArray<Double> serialisableSparseArray = (SerialisableSparseArray<Double>) deSerialisedQuantitiesObject;
            mProductListAdapter.setProductQuantities(serialisableSparseArray.getSparseArray());
            @SuppressWarnings("unchecked")SerialisableSparseArray<Double> pricesSparseArray = (SerialisableSparseArray<Double>) deserialisedPrices;
            mProductListAdapter.setPrices(pricesSparseArray.getSparseArray());
            mFilterItems = (ArrayList<FilterableItem>) savedInstanceState.getSerializable(CATEGORIES_KEY_NAME);
            readSelectedFilters(savedInstanceState);
            mLastSearchTextApplied = savedInstanceState.getString(LAST_SEARCH_TERM_KEY_NAME);
            readOldSelectedFilters(savedInstanceState);
        }
	}
	
	/**
	 * Copies the saved choices into a new SparseArray used by the spinner dialog's restore
	 * cascade.
	 */
	private void readOldSelectedFilters(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")SerialisableSparseArray<FilterableItem> selectedCategoriesArray = (SerialisableSparseArray<FilterableItem>) savedInstanceState.getSerializable(SELECTED_CATEGORIES_KEY_NAME);
		SparseArray<FilterableItem> filtersSparseArray = selectedCategoriesArray.getSparseArray();
		if(filtersSparseArray != null) {
			mSetFilterSpinnerValues = new SparseArray<>();
			for(int i = 0; i < filtersSparseArray.size(); i++){
				int key = filtersSparseArray.keyAt(i);
				FilterableItem filterItem = filtersSparseArray.get(key);
				mSetFilterSpinnerValues.put(key, filterItem);
			}
		}
	}

	/**
	 * Null when no selection had been applied before saving.
	 */
	private void readSelectedFilters(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		HashSet<Integer> selectedFilters = (HashSet<Integer>) savedInstanceState.getSerializable(SELECTED_FILTER_ITEMS_KEY_NAME);
		mSelectedFilterItems = selectedFilters;
	}
	
	private void applySearchFilter(final CharSequence constraint) {
		// Restarts only on a real change, so repeated reports of the same text, such as setQuery
		// restoring the last term, do not reload.
		if(!mLastSearchTextApplied.equals(constraint)){
			mLastSearchTextApplied = constraint;
			getLoaderManager().restartLoader(LOADER_ID, null, new LoaderCallbacksImplementation(constraint.toString()));
		}
	}
	
	/**
	 * Each instance carries one search term; the filter ids are read from mSelectedFilterItems
	 * when onCreateLoader builds the URI.
	 */
	private final class LoaderCallbacksImplementation implements LoaderManager.LoaderCallbacks<Cursor> {
		
		private String mSearchString;
		
		public LoaderCallbacksImplementation(String searchString) {
			mSearchString = searchString;
		}

		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String sortColumn = ReptileContract.Products.NAME;
			// Sorts by product code when the caller asked for code priority, otherwise by name.
			if(getProductCodePriority()){
				sortColumn = ReptileContract.Products.CODE;
			}
		
			Uri.Builder uriBuilder = ReptileContract.ProductSearch.CONTENT_URI.buildUpon();
			uriBuilder.appendPath(ReptileContract.ProductSearch.PARAMETER_PATH_SUFFIX);
			uriBuilder.appendQueryParameter(ReptileContract.ProductSearch.SEARCH_TERM_QUERY_PARAMETER, mSearchString);
			setFilterQueryParametersAsRequired(uriBuilder);
			return new CursorLoader(ProductListActivity.this, uriBuilder.build(), PRODUCT_PROJECTION, null, null, sortColumn);
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor newData) {
			// The adapter receives each new result cursor; onLoaderReset swaps in null so the old
			// cursor is no longer used.
			mProductListAdapter.swapCursor(newData);
		}

		public void onLoaderReset(Loader<Cursor> loader)  {
			mProductListAdapter.swapCursor(null);
		}
	}
	
	/**
	 * Opens the image in whatever app handles ACTION_VIEW for the URI; with none installed a
	 * warning is logged and a toast shown.
	 */
	private void onImageClicked(Uri uri){
		Intent viewImageIntent = new Intent(Intent.ACTION_VIEW, uri);
		try{
			startActivity(viewImageIntent);
		}catch(ActivityNotFoundException e){
			Log.w(LOG_TAG, "No activity found", e);
			Toast.makeText(this, R.string.no_activity_for_action, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Appends one filter parameter per selected id, e.g. ids 12 and 40 give two
	 * FILTER_QUERY_PARAMETER entries with values 12 and 40; nothing is added when no filter is
	 * active.
	 */
	public void setFilterQueryParametersAsRequired(Uri.Builder uriBuilder) {
		if(anyFiltersActive()) {
			for(Integer filterItemId : mSelectedFilterItems) {
				uriBuilder.appendQueryParameter(ReptileContract.ProductSearch.FILTER_QUERY_PARAMETER, Integer.toString(filterItemId));
			}
		}
	}
}
