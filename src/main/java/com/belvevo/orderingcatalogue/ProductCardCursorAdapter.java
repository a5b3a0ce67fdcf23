/*
 * Backs a grid of product cards with a product cursor, keeping per-product order quantities and
 * lazily fetched price, stock level and image data in sparse arrays keyed by product ID.
 * getCardFromCursor builds a card and fills it from the caches, or starts one background task per
 * product, which writes its result into the cache and onto the latest card built for that product.
 * bindView then wires the quantity field, image and plus/minus buttons of a possibly recycled view
 * to the row's product ID, using view tags to remember listeners and which product or URI a view
 * is showing. Plus, minus, the order unit dialog and typing all change the quantity map and then
 * call the registered data-change notifier. Code that writes the quantity text sets
 * mUpdatingEditTextProgrammatically around the write, so the text watcher does not treat it as
 * user input.
 */
package com.belvevo.orderingcatalogue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.belvevo.orderingcatalogue.contentProviderHelper.OrderUnitQueryHelper;
import com.belvevo.orderingcatalogue.contentProviderHelper.PriceHelper;
import com.belvevo.orderingcatalogue.task.BestImageForProductAsyncTask;
import com.belvevo.orderingcatalogue.task.BitmapLoadFromFileDescriptorAsyncTask;
import com.belvevo.orderingcatalogue.task.LimitedPendingTasksList;
import com.belvevo.orderingcatalogue.util.Keyboard;
import com.belvevo.orderingcatalogue.view.ViewTagGetter;
import com.belvevo.reptile.orderplugin.CustomOrder;
import com.belvevo.reptile.provider.ReptileContract;
import com.belvevo.reptile.stocklevel.StockLevelNames;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridCursorAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// TODO: Split image load and process logic out into separate class
public class ProductCardCursorAdapter extends CardGridCursorAdapter {

	/**
	 * Class.toString() yields "class " followed by the fully qualified name; the nested task
	 * classes declare their own shorter LOG_TAG that shadows this one.
	 */
	private static final String LOG_TAG = ProductCardCursorAdapter.class.toString();

	/**
	 * Told after the user changes a quantity; may be null, in which case notifyDataChanged does
	 * nothing.
	 */
	private IDataChangedNotifier mDataChangeNotifier;
	/**
	 * Only non-zero quantities are kept because setProductQuantity removes a key set to 0.0, so
	 * readers use get(id, 0.0) to get zero for absent products.
	 */
	private SparseArray<Double> mProductQuantity = new SparseArray<Double>();
	/**
	 * A key present with a null value means the lookup finished without a price; indexOfKey, not
	 * get, tells that apart from a product never looked up.
	 */
	private SparseArray<Double> mPriceForProduct = new SparseArray<Double>();
	/**
	 * A stored null means the image search finished with no image, so setupImageViews shows the
	 * no-product image instead of searching again.
	 */
	private SparseArray<Uri> mProductImageUriCache = new SparseArray<Uri>();
	/**
	 * Holds the task result per product, null included when the task found nothing it could
	 * display.
	 */
	private SparseArray<StockLevelAndTierParameter> mStockLevelForProduct = new SparseArray<StockLevelAndTierParameter>();
	/**
	 * Product IDs whose best-image search is running, so rebinding views of the same product does
	 * not start a second search.
	 */
	private Set<Integer> mPendingProductIDsImageGetTask = new HashSet<Integer>();
	/**
	 * Image views bound to a product whose image URI is not known yet; the best-image callback
	 * walks and then drops the list for that product.
	 */
	private SparseArray<List<ImageView>> mImageViewsWaitingForData = new SparseArray<List<ImageView>>();
	/**
	 * One running task per product; the entry is how a later card for the same product is handed
	 * to the running task.
	 */
	private SparseArray<StockLevelGetterAsyncTask> mPendingProductIDsStockLevelGetTask = new SparseArray<StockLevelGetterAsyncTask>();
	private SparseArray<PriceQueryAndSetAsyncTask> mPendingProductIDsPriceGetTask = new SparseArray<PriceQueryAndSetAsyncTask>();
	/**
	 * Image URIs with a bitmap load in flight; the set is passed to
	 * ImageLoadedAndSetSuccessfullyCallback along with each load.
	 */
	private Set<Uri> mPendingBitmapLoadTask = new HashSet<Uri>();

	/**
	 * -1 until the first bind looks it up; after that the same index is reused for every later
	 * bind.
	 */
	private int mProductIdColumnIndex = -1;
	/**
	 * Set only for the span of a programmatic setText, so QuantityTextChangeTextWatcher skips the
	 * afterTextChanged call that write triggers.
	 */
	private boolean mUpdatingEditTextProgrammatically;
	private IFocusChangedListener mViewFocusedIn;
	private View.OnClickListener mOnImageClickedListener;
	private View.OnFocusChangeListener mFocusChangeListener;

	/**
	 * Tasks are registered here right after execute; the best-image, price and stock level tasks
	 * are removed again when they finish or are cancelled.
	 */
	private LimitedPendingTasksList<BestImageForProductAsyncTask> mBestImageForProductLimitedTasksList = new LimitedPendingTasksList<BestImageForProductAsyncTask>();
	private LimitedPendingTasksList<PriceQueryAndSetAsyncTask> mPriceQueryAndSetterLimitedTasksList = new LimitedPendingTasksList<PriceQueryAndSetAsyncTask>();

	private LimitedPendingTasksList<StockLevelGetterAsyncTask> mStockLevelLimitedTaskList = new LimitedPendingTasksList<StockLevelGetterAsyncTask>();

	private LimitedPendingTasksList<BitmapLoadFromFileDescriptorAsyncTask> mBitmapLoadLimitedTaskList = new LimitedPendingTasksList<BitmapLoadFromFileDescriptorAsyncTask>();

	/**
	 * When true, getCardFromCursor puts the product code in the card's name slot and the name in
	 * its code slot.
	 */
	private boolean mCodeAsPriorityField;

	private int mCustomerID;

	/**
	 * May be null; stock level queries substitute CustomOrder.NULL_WAREHOUSE_ID_VALUE through
	 * getSaneWarehouseId.
	 */
	private Integer mWarehouseId;

	private String mCurrencyCode;

	/**
	 * Keyed by image URI with a capacity in kilobytes, sized in the constructor.
	 */
	private LruCache<Uri, Bitmap> mBitmapCache;

	private Animation mPulseUpAnimation;

	private Animation mPulseDownAnimation;

	private PriceHelper mPriceHelper;

	/**
	 * Formats the numeric stock total shown on cards.
	 */
	private DecimalFormat mDefaultDoubleFormatter;

	/**
	 * Shared by all bitmap loads started here; shows the no-product image on the view whose load
	 * failed.
	 */
	private ImageLoadedAndSetSuccessfullyCallback.IImageFailedToLoadCallback mFailedToLoadCallback;

	/**
	 * Loaded on first use by getNoProductImage and reused afterwards.
	 */
	private Drawable mNoProductImage;

	/**
	 * Replaced by a fresh formatter from DoubleFormatterFactory on each setupQuantityEditText
	 * call.
	 */
	private DecimalFormat mFormatter;

    /**
     * Receives the quantity EditText that just gained focus; losing focus is not reported.
     */
    public interface IFocusChangedListener {
    	void onViewGainedFocus(View view);
    }

	/**
	 * Called after a quantity change from plus, minus, the order unit dialog or typed text.
	 */
	public interface IDataChangedNotifier {
		void onDataChanged();
	}

	/**
	 * Constructor
	 *
	 * @param context The context
	 */
    public ProductCardCursorAdapter(
    		Context context,
    		Handler uiHandler,
    		int customerID,
    		Integer warehouseId,
    		boolean useProductCodeAsPrimaryField,
    		String currencyCode) {

        super(context);
		mCodeAsPriorityField = useProductCodeAsPrimaryField;

		mCustomerID = customerID;

		mWarehouseId = warehouseId;

		mCurrencyCode = currencyCode;

		// Get max memory.
	    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

	    // Use 1/8th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 8;

	    // maxMemory is in kilobytes, so sizeOf must also count kilobytes; for a 64 MB heap,
	    // maxMemory is 65536, the cap is 8192, and least recently used bitmaps are evicted once
	    // their summed getByteCount()/1024 passes 8192.
	    mBitmapCache = new LruCache<Uri, Bitmap>(cacheSize) {
	    	@Override
	    	protected int sizeOf(Uri key, Bitmap value) {
	    		// The cache size will be measured in kilobytes rather than number
	    		// of items.

	    		return value.getByteCount() / 1024;
	    	}
	    };

		// Loaded once and reused on every plus and minus press.
		mPulseUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse_up_animation);
        mPulseDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse_down_animation);
        mPriceHelper = new PriceHelper(mContext);

        mDefaultDoubleFormatter = DoubleFormatterFactory.getDoubleFormatter();

        mFailedToLoadCallback = new ImageLoadedAndSetSuccessfullyCallback.IImageFailedToLoadCallback() {
        	public void imageLoadingFailed(ImageView view) {
        		setNoProductImage(view);
        	}
        };
    }

    @Override
    protected Card getCardFromCursor(Cursor cursor) {
    	int columnIdx = cursor.getColumnIndex(ReptileContract.Products._ID);
    	int id = cursor.getInt(columnIdx);

   		columnIdx = cursor.getColumnIndex(ReptileContract.Products.NAME);
   		String name = cursor.getString(columnIdx);

   		columnIdx = cursor.getColumnIndex(ReptileContract.Products.CODE);
   		String code = cursor.getString(columnIdx);

    	ProductCard card = new ProductCard(getContext(),
    			mCurrencyCode);
    	if (!mCodeAsPriorityField) {
    		card.setProductName(name);
    		card.setProductCode(code);
    	} else {
    		card.setProductName(code);
    		card.setProductCode(name);
    	}

    	// set the ID if it's needed
    	card.setProductId(id);

    	// Null both while the price task runs and when the cached lookup found no price.
    	Double price = getPriceStartingTaskIfNotFound(id, card);
		card.setPrice(price);

		StockLevelAndTierParameter cached = getStockLevelAndStartAsyncTaskIfNotFound(id, card);
		card.setStockLevelAndTier(cached);
		return card;
    }

	/**
	 * Returns the cached value when the product has an entry, even a null one. Otherwise it starts
	 * a task if none is running for the product, or points the running task at this new card so
	 * the result lands on the card now displayed, and returns null.
	 */
	private StockLevelAndTierParameter getStockLevelAndStartAsyncTaskIfNotFound(
			int id, ProductCard card) {
		StockLevelAndTierParameter cached = mStockLevelForProduct.get(id);
		// get alone returns null for both a stored null and a missing key; indexOfKey tells them
		// apart so a finished empty lookup is not repeated.
		boolean containsID = mStockLevelForProduct.indexOfKey(id) >= 0;
		if (!containsID) {
			if (mPendingProductIDsStockLevelGetTask.get(id) == null) {
				StockLevelGetterAsyncTask asynchTask = new StockLevelGetterAsyncTask(card, id);
				mPendingProductIDsStockLevelGetTask.put(id, asynchTask);
				asynchTask.execute();

				// TODO: Doesn't seem like this should exist here, but somewhere else
				mStockLevelLimitedTaskList.addExecutedTask(asynchTask);
			} else {
				// the pending task sets the stock level on the card now built for the product
				mPendingProductIDsStockLevelGetTask.get(id).mProductCard = card;
			}
			cached = null;
		}
		return cached;
	}

	/**
	 * Same scheme as the stock level lookup: cached value when the key is present, otherwise start
	 * one task per product or hand the new card to the running task, returning null.
	 */
	private Double getPriceStartingTaskIfNotFound(int productId, ProductCard card) {

		Double cachedPrice = mPriceForProduct.get(productId);
		boolean containsKey = mPriceForProduct.indexOfKey(productId) >= 0;

		if(!containsKey) {
			if (mPendingProductIDsPriceGetTask.get(productId) == null) {
				PriceQueryAndSetAsyncTask task = new PriceQueryAndSetAsyncTask(card, productId);
				task.execute();

				// TODO: Doesn't seem like these should exists here
				mPriceQueryAndSetterLimitedTasksList.addExecutedTask(task);
				// execute and this put run on the UI thread, and onPostExecute also runs there,
				// after this method returns, so the entry exists before the task removes it.
				mPendingProductIDsPriceGetTask.put(productId, task);
			} else {
				mPendingProductIDsPriceGetTask.get(productId).mProductCard = card;
			}
			// not known yet: the pending task sets the price on the card now built for the product once it has been found
			cachedPrice = null;
		}


		return cachedPrice;
	}

	/**
	 * @return sparse array indexed by product ID DB
	 * with cached prices.
	 */
	public SparseArray<Double> getPrices() {
		// Returns the live array, so callers' edits change what later cards show.
		return mPriceForProduct;
	}

	public void setPrices(SparseArray<Double> prices) {
		// Running price tasks write into whichever array is current when they finish, since
		// onPostExecute reads the field then.
		mPriceForProduct = prices;
	}

	/**
	 * With exactly one order unit its multiplier is added at once; with zero or several units the
	 * dialog is shown, and the cursor goes to the dialog, which closes it on dismiss.
	 */
	private void onPlusPressed(int productID, EditText quantityEditText) {
		Cursor cursor = OrderUnitQueryHelper.orderUnitNameSortedCursor(
				getContext(),
				productID);

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(ReptileContract.OrderUnits.MULTIPLIER);
			double multiplier = cursor.getDouble(columnIndex);

			addOrderUnit(productID, quantityEditText, multiplier);
			// Closed here only on the single-unit path; on the dialog path the cursor must stay
			// open for the list adapter.
			cursor.close();
			// this slows down the click view, but gives user so much more feedback
			// that it is worth it
			quantityEditText.startAnimation(mPulseUpAnimation);

			// this notifies caller that data has changed and allows them to do clever things, like hide the keyboard
			notifyDataChanged();
		} else {
			// need to let user pick between order units to add
			showOrderUnitPopupDialog(cursor, productID, quantityEditText);
		}
	}

	/**
	 * Example: quantity 2 with a multiplier of 12 becomes 14, which is stored and written to the
	 * field through updateQuantity.
	 */
	private void addOrderUnit(int productID, EditText quantityEditText,
			double multiplier) {
		// adding multiplier for plus
		Double currentQuantity = mProductQuantity.get(productID,0.0);
		currentQuantity += multiplier;
		updateQuantity(productID, quantityEditText, currentQuantity);
	}

	@SuppressLint("InflateParams")
	private void showOrderUnitPopupDialog(Cursor cursor, int productID, EditText quantityEditText) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle(R.string.chooseOrderUnit);

	    // get the layout inflater
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // inflate and set the layout for the dialog
	    // pass null as the parent view because its going in the dialog layout
	    View view = inflater.inflate(R.layout.order_unit_add_picker_dialog_view, null);
	    builder.setView(view);
        builder.setNegativeButton(R.string.Cancel, null);

        // ugly but we need the alert dialog to pass to the on click listener
        final AlertDialog alertDialog = builder.create();

        ListView lv = (ListView) view.findViewById(R.id.orderUnitListView);
		// The cursor's _id column supplies the item id passed to onItemClick, which addOrderUnit
		// uses as the order unit row ID.
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
				getContext(),
				android.R.layout.simple_list_item_1,
				cursor,
				new String[]{ReptileContract.OrderUnits.NAME},
				new int[]{android.R.id.text1},
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lv.setAdapter(cursorAdapter);
		final EditText preMultiplier = (EditText) view.findViewById(R.id.editText1);
		lv.setOnItemClickListener(new OnOrderUnitItemClickListener(quantityEditText, preMultiplier, productID,
				alertDialog, cursor));

		// Runs for Cancel, back and item clicks alike, so the cursor is closed and the keyboard
		// hidden on every path out of the dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cursor.close();
				Keyboard.hideKeyboard(getContext());
			}
		});

	    alertDialog.show();
	}

	private final class OnOrderUnitItemClickListener implements AdapterView.OnItemClickListener {
		private EditText mQuantityEditText;
		private EditText mPreMultiplierEditText;
		private int mProductId;
		private AlertDialog mAlertDialog;
		private Cursor mCursor;

		public OnOrderUnitItemClickListener(EditText quantityEditText, EditText preMultiplierEditText, int productId,
				AlertDialog mAlertDialog,
				Cursor cursor) {
			mQuantityEditText = quantityEditText;
			mPreMultiplierEditText = preMultiplierEditText;
			mProductId = productId;
			this.mAlertDialog = mAlertDialog;
			mCursor = cursor;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Dismissing also runs the dialog's dismiss listener, which closes the same cursor and
			// hides the keyboard.
			mAlertDialog.dismiss();

			mCursor.close();
			// Stays 1.0 when the field is empty or not a number, so one unit is added; typing 3
			// with a unit of 6 adds 18.
			double multiplier = 1.0;
			String body = mPreMultiplierEditText.getText().toString();

			try {
				multiplier = Double.parseDouble(body);
			} catch (NumberFormatException e) {
				Log.w(LOG_TAG, String.format("Failed to pares %s as double",
						body));
			}

			addOrderUnit(multiplier, mProductId, id, mQuantityEditText);
			notifyDataChanged();
		}
	}

	/**
	 * Stores the quantity first, then writes it to the field with the watcher suppressed, so no
	 * second change is recorded.
	 */
	public void updateQuantity(int productID, EditText quantityEditText, Double currentQuantity) {
		setProductQuantity(productID, currentQuantity);
		setEditText(quantityEditText, currentQuantity);
	}

	/**
	 * Subtracts one, but a quantity between 0 and 1 drops to 0.0 instead of going negative; 3
	 * becomes 2, 0.5 becomes 0, and 0 is left as is.
	 */
	private void onMinusPressed(int productID, EditText quantityEditText) {
   		Double currentQuantity = mProductQuantity.get(productID,0.0);
   		Double oldQuantity = currentQuantity;
   		if (currentQuantity - 1.0 >= 0) {
   			currentQuantity -= 1.0;
   		} else if (currentQuantity - 1.0 > -1 && currentQuantity - 1.0 < 0) {
   			currentQuantity = 0.0;
   		}
   		// Compares the boxed references: each changing branch assigns a new Double, so an
   		// unchanged quantity keeps the same object and skips the update, animation and
   		// notification.
   		if (currentQuantity != oldQuantity) {

   			updateQuantity(productID, quantityEditText, currentQuantity);
   			// this slows down the click view, but gives user so much more feedback that it is worth it
			quantityEditText.startAnimation(mPulseDownAnimation);
			 notifyDataChanged();
   		}
	}

	/**
	 * Reached only from user typing; text that does not parse, such as an emptied field, is logged
	 * and leaves the stored quantity unchanged.
	 */
	public void onTextChanged(int productID, Editable sequence, EditText quantityEditText) {
		String value = sequence.toString();
		try {
			double newVal = Double.parseDouble(value);
			Double oldValueObj = mProductQuantity.get(productID, 0.0);
			// A Double compared with a double is unboxed, so this is a numeric test and retyping
			// the same value does not notify.
			if (oldValueObj != newVal) {
				setProductQuantity(productID, newVal);
				updateEditTextBackgroundByQuantity(quantityEditText, newVal);
				notifyDataChanged();
			}
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, String.format("Invalid double '%s'", value), e);
		}
	}

	public void setProductQuantity(int productId, double newVal) {
		// Removing the key keeps the map free of zero entries; readers fall back to 0.0.
		if (newVal == 0.0) {
			mProductQuantity.remove(productId);
		} else {
			mProductQuantity.put(productId, newVal);
		}
	}
	private void notifyDataChanged() {
		if (mDataChangeNotifier != null) {
			mDataChangeNotifier.onDataChanged();
		}
	}

	private void setEditText(EditText quantityEditText, Double targetVal) {
		// The flag makes the watcher ignore the setText below; it is cleared after the background
		// update.
		mUpdatingEditTextProgrammatically = true;
		DecimalFormat formatter = DoubleFormatterFactory.getDoubleFormatter();
		quantityEditText.setText(formatter.format(targetVal));
		updateEditTextBackgroundByQuantity(quantityEditText, targetVal);
		mUpdatingEditTextProgrammatically = false;
	}

	/**
	 * Looks up the multiplier of the order unit row id and adds preMultiplier times it; a
	 * pre-multiplier of 3 and a multiplier of 6 add 18. A query not returning exactly one row
	 * closes the cursor and throws IllegalStateException.
	 */
	public void addOrderUnit(double preMultiplier, int productId, long id,
			EditText quantityEditText) {

		// TODO: Investigate here adding some sort of code to use caching of query
		// context in Android?
		Uri orderUnitQuery = ContentUris.withAppendedId(ReptileContract.OrderUnits.ITEM_URI, id);
		Cursor cursor = getContext().getContentResolver().query(
				orderUnitQuery,
				new String[]{ReptileContract.OrderUnits.MULTIPLIER},
				null,
				null,
				null);

		if (cursor.getCount() != 1) {
			cursor.close();
			throw new IllegalStateException("Not one row retrued for order unit query");
		} else {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(ReptileContract.OrderUnits.MULTIPLIER);
			Double multiplier = cursor.getDouble(columnIndex);
			cursor.close();

			if (multiplier != null) {
				addOrderUnit(productId, quantityEditText,
						multiplier * preMultiplier);
			} else {
				Log.w(LOG_TAG, String.format("Null multiplier for query %s", orderUnitQuery));
			}
		}
	}

	/**
	 * @return local Sparse array holding quantities
	 */
	public SparseArray<Double> getProductQuantities() {
		// Returns the live array; edits by the caller take effect on the next bind.
		return mProductQuantity;
	}

	public void setProductQuantities(SparseArray<Double> productQuantities) {
		// Fields already on screen keep their text until their view is bound again.
		mProductQuantity = productQuantities;
	}

	public void setDataChangeNotifier(IDataChangedNotifier dataChangedNotifier) {
		mDataChangeNotifier = dataChangedNotifier;
	}

	/**
     * We always need to bind to setup the view
     *
     * @param view The current View to populate
     * @param context The current context
     * @param cursor The current cursor
     */
	@Override
    public void bindView(View view, Context context, Cursor cursor) {

        super.bindView(view, context, cursor);

        // default return -1 if not found
        if (mProductIdColumnIndex == -1) {
        	// Resolved once; later binds reuse the index even if the cursor changes.
        	mProductIdColumnIndex = cursor.getColumnIndex(ReptileContract.Products._ID);
        }

        int productID = cursor.getInt(mProductIdColumnIndex);

        EditText quantityEditText = setupQuantityEditText(view, productID);

		setupImageViews(view, productID);

		setupButtons(view, quantityEditText, productID);
    }

	/**
	 * New listeners are attached on each bind, replacing those of a recycled view, so buttons act
	 * on the product now shown.
	 */
	private void setupButtons(View view, EditText quantityEditText, int productID) {

		Button button = (Button)ViewTagGetter.getViewFromTag(
				view,
				R.id.plus_button_tag_id,
				R.id.plusButton);
		button.setOnClickListener(new OnPlusButtonClickedListener(quantityEditText, productID));

		button = (Button) ViewTagGetter.getViewFromTag(
				view,
				R.id.minus_button_tag_id,
				R.id.minusButton);
		button.setOnClickListener(new OnMinusButtonClickedListener(quantityEditText, productID));
	}

	/**
	 * Carries the quantity field and product ID captured when the row was bound.
	 */
	private abstract class OnButtonClickedListener implements View.OnClickListener {
		protected EditText mEditText;
		protected int mProductId;
		public OnButtonClickedListener(EditText editText, int productID) {
			mEditText = editText;
			mProductId = productID;
		}
		
	}

	private final class OnPlusButtonClickedListener extends OnButtonClickedListener {

		public OnPlusButtonClickedListener(EditText editText, int productID) {
			super(editText, productID);
		}

		@Override
		public void onClick(View v) {
			onPlusPressed(mProductId, mEditText);
		}
	}

	private final class OnMinusButtonClickedListener extends OnButtonClickedListener {

		public OnMinusButtonClickedListener(EditText editText, int productID) {
			super(editText, productID);
		}

		@Override
		public void onClick(View v) {
			onMinusPressed(mProductId, mEditText);
		}
	}

	/**
	 * One watcher per EditText, kept in a view tag and reused; setProductID on each bind makes
	 * typed text update the product currently shown.
	 */
	private final class QuantityTextChangeTextWatcher implements TextWatcher {

		private EditText mEditText;
		private int mProductID;

		public QuantityTextChangeTextWatcher(EditText mEditText) {
			this.mEditText = mEditText;
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// nothing to do here
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing to do here
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Text written by setEditText or setupQuantityEditText arrives here with the flag set
			// and is skipped.
			if (!mUpdatingEditTextProgrammatically) {
				ProductCardCursorAdapter.this.onTextChanged(mProductID,
					s, mEditText);
			}
		}

		public void setProductID(int productID) {
			mProductID = productID;
		}
	}

	/**
	 * Attaches the focus listener and text watcher once per view via tags, and rewrites the field
	 * only when its text differs from the stored quantity.
	 */
	public EditText setupQuantityEditText(final View view, int productID) {

		EditText quantityEditText = (EditText) ViewTagGetter.getViewFromTag(
				view,
				R.id.quantity_edit_text_tag_id,
				R.id.quantityEditText);

		// attach the shared focus listener only once per view
		Object focusTag = quantityEditText.getTag(R.id.focus_watcher_tag_id);
		if (focusTag == null) {
			if (mFocusChangeListener == null) {
				mFocusChangeListener = new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && mViewFocusedIn != null) {
							mViewFocusedIn.onViewGainedFocus(v);
						}
					}
				};
			}

			quantityEditText.setOnFocusChangeListener(mFocusChangeListener);
			quantityEditText.setTag(R.id.focus_watcher_tag_id, mFocusChangeListener);
		}

		// update if necessary
		Double quantity = mProductQuantity.get(productID, 0.0);
		mFormatter = DoubleFormatterFactory.getDoubleFormatter();

		String existingText = quantityEditText.getText().toString();
		String targetText = mFormatter.format(quantity);
		// Skipping the write when the text already matches leaves the field's caret and focus
		// alone.
		if (!existingText.equals(targetText)) {

			// we need non recursive update here
			mUpdatingEditTextProgrammatically = true;
			quantityEditText.setText(mFormatter.format(quantity));
			updateEditTextBackgroundByQuantity(quantityEditText, quantity);
			mUpdatingEditTextProgrammatically = false;
			// clear meant for some obscure edge cases
			if (quantityEditText.hasFocus()) {
				quantityEditText.clearFocus();
			}
		}

		// Without the tag check, each rebind of a recycled view would add another watcher to the
		// same field.
		QuantityTextChangeTextWatcher tag = (QuantityTextChangeTextWatcher) quantityEditText.getTag(R.id.text_watcher_tag_id);
		if (tag == null) {
			tag = new QuantityTextChangeTextWatcher(quantityEditText);
			quantityEditText.addTextChangedListener(tag);
			quantityEditText.setTag(R.id.text_watcher_tag_id, tag);
		}
		tag.setProductID(productID);

		return quantityEditText;
	}

	// TODO: Extract this out into own component, too monolithic
	// TODO: Consider also keeping cache of image views?
	public void setupImageViews(final View view, int productID) {

		final ImageView imageView = (ImageView)ViewTagGetter.getViewFromTag(
				view,
				R.id.imageview_tag_id, R.id.imageView1);


		Uri imageViewUri = (Uri) imageView.getTag(R.id.product_image_uri_tag_id);
		Object tag = imageView.getTag(R.id.on_click_listener_tag_id);
		// The click listener is attached once per view; if none was set yet, the tag stays null
		// and a later bind tries again.
		if (tag == null) {
			imageView.setOnClickListener(mOnImageClickedListener);
			imageView.setTag(R.id.on_click_listener_tag_id, mOnImageClickedListener);
		}

		// Uri.EMPTY marks a view with no loaded bitmap, so any leftover drawable from its previous
		// product is dropped.
		if (Uri.EMPTY.equals(imageViewUri)) {
			imageView.setImageDrawable(null);
		}

		// indexOfKey separates a finished search with no image, stored as null, from a search not
		// yet done.
		boolean productImageCacheContainsProductId = mProductImageUriCache.indexOfKey(productID) >= 0;

		if (!productImageCacheContainsProductId) {
			// firstly let's store the view it is waiting
			// to receive more data
			List<ImageView> imageViewsPendingForProcessing = mImageViewsWaitingForData.get(productID);
			if (imageViewsPendingForProcessing == null) {
				imageViewsPendingForProcessing = new ArrayList<ImageView>();
				mImageViewsWaitingForData.put(productID, imageViewsPendingForProcessing);
			}
			clearImageView(imageView);
			// the product ID tag marks which product the view is waiting for
			imageView.setTag(productID);

			// A view rebound to the same product before the search ends is listed once.
			if (!imageViewsPendingForProcessing.contains(imageView)) {
				imageViewsPendingForProcessing.add(imageView);
			}

			// check if we don't have a task scheduled for this product ID
			if (!mPendingProductIDsImageGetTask.contains(productID)) {

				mPendingProductIDsImageGetTask.add(productID);

				TaskFinishedForCurrentImageView taskFinishedListener = new TaskFinishedForCurrentImageView(
						productID);

				BestImageForProductAsyncTask task = new BestImageForProductAsyncTask(getContext(), taskFinishedListener);
				// The listener needs the task to remove it from the limited task list when it
				// finishes.
				taskFinishedListener.setTask(task);

				task.execute(productID);

				mBestImageForProductLimitedTasksList.addExecutedTask(task);
		    }
		} else {
			// this is the case where we have previous state
			// that we know what is the right bitmap for this view.
			// The scenario is this is new image or recycled and
			// from a previous view the right bitmap was preset. In
			// this case we need to either clear the bitmap
			// or populate with the correct bitmap version from
			// the cache.

			Uri bestUriForCurrentBusinessProduct = mProductImageUriCache.get(productID);
			if (bestUriForCurrentBusinessProduct == null) {
				setNoProductImage(imageView);
			} else if (!bestUriForCurrentBusinessProduct.equals(imageViewUri)) {

				// Read before clearImageView resets the tag; true when this view was already
				// waiting for this product.
				boolean viewWaitingForProduct = Integer.valueOf(productID).equals(imageView.getTag());
				clearImageView(imageView);

				Bitmap bitmap = mBitmapCache.get(bestUriForCurrentBusinessProduct);

				if (bitmap == null) {
					// we are going to end up with nulls, we still
					// have a piece of data about the uri we will need to compare
					// to
					imageView.setTag(R.id.product_image_uri_tag_id, Uri.EMPTY);
					// Restored because clearImageView cleared it; the load callback relies on the
					// view still being marked for this product.
					imageView.setTag(productID);

					// load the bitmap from disk, once per uri for each view waiting for it
					if (!mPendingBitmapLoadTask.contains(bestUriForCurrentBusinessProduct) || !viewWaitingForProduct) {
						mPendingBitmapLoadTask.add(bestUriForCurrentBusinessProduct);
						BitmapLoadFromFileDescriptorAsyncTask task = new BitmapLoadFromFileDescriptorAsyncTask(
								getContext(),
								imageView,
								new ImageLoadedAndSetSuccessfullyCallback(
										imageView,
										mBitmapCache,
										mFailedToLoadCallback,
										mPendingBitmapLoadTask,
										mContext));

						task.execute(bestUriForCurrentBusinessProduct);
						mBitmapLoadLimitedTaskList.addExecutedTask(task);
					}
				} else {
					// Recording the URI lets later binds of the same product skip reloading into
					// this view.
					imageView.setTag(R.id.product_image_uri_tag_id, bestUriForCurrentBusinessProduct);
					ImageViewSourceSetWithFade.fadeImageViewToBitmap(imageView, bitmap, getContext());
				}
			}
		}

	}

	/**
	 * Clears both tags first, so a pending search or load no longer treats the view as waiting.
	 */
	private void setNoProductImage(ImageView imageView) {
		clearImageView(imageView);
		Drawable drawable = getNoProductImage();
		ImageViewSourceSetWithFade.fadeToDrawable(imageView, drawable);
	}

	private Drawable getNoProductImage() {
		if (mNoProductImage == null) {
			mNoProductImage = getContext()
					.getResources()
					.getDrawable(R.drawable.product_not_found);
		}

		return mNoProductImage;
	}

	/**
	 * Zero gets the zero background and any other value the non-zero one, so ordered products
	 * stand out.
	 */
	public void updateEditTextBackgroundByQuantity(EditText editText,
			Double val) {
		int drawableID;
		if (val == 0.0) {
			drawableID = R.drawable.quantity_editbox_zero_background;
		} else {
			drawableID = R.drawable.quantity_editbox_non_zero_background;
		}
		editText.setBackgroundResource(drawableID);
	}

	/**
	 * Resetting the untagged slot to null detaches the view from any product it was waiting on.
	 */
	public void clearImageView(ImageView imageView) {
		imageView.setImageDrawable(null);
		imageView.setTag(R.id.product_image_uri_tag_id, Uri.EMPTY);
		imageView.setTag(null);
	}

	/**
	 * Task to find the stock level of a product and set it on the product card
	 * on completion.
	 *
	 */
	public class StockLevelGetterAsyncTask extends AsyncTask<Void, Void, StockLevelAndTierParameter> {

		private static final String LOG_TAG = "StockLevelGetterAsyncTask";
		private int mProductId;
		/**
		 * Replaced by getStockLevelAndStartAsyncTaskIfNotFound when a newer card for the same
		 * product is built, so the result lands on the displayed card.
		 */
		private ProductCard mProductCard;

		/**
		 * Constructor, also sets card
		 *
		 * @param productCard
		 */
		public StockLevelGetterAsyncTask(ProductCard productCard, int productID) {
			mProductCard = productCard;
			mProductId = productID;
			Log.d(LOG_TAG, String.format("Constructing StockLevelGetterAsyncTask %d", mProductId));
		}

		@Override
		protected StockLevelAndTierParameter doInBackground(Void... params) {

			Log.d(LOG_TAG, String.format("background start StockLevelGetterAsyncTask %d", mProductId));

			return runImpl(mProductId);
		}

		/**
		 * Sums the stock levels of all order units of the product, or uses the
		 * shared stock label when the levels are not numeric.
		 *
		 * @param productId
		 * @return
		 */
		private StockLevelAndTierParameter runImpl(final int productId) {
			// total stays null until a numeric level parses; lastStockLevel holds the most recent
			// value read; noJumpDetected turns true at the first level and stays true only while
			// each later level equals the previous one.
			Double total = null;
			Cursor unitCursor = null;
			String lastStockLevel = null;
			boolean noJumpDetected = false;

			if (!isCancelled()) {
				try {
					// first execute order unit query
					unitCursor = OrderUnitQueryHelper.queryForOrderUnits(mContext, productId);

					if (unitCursor.getCount() > 0) {
						Log.d(LOG_TAG, String.format("Order units  %d (%s)", productId, toString()));

						while(unitCursor.moveToNext()) {

							int columnIndex = unitCursor.getColumnIndex(ReptileContract.OrderUnits._ID);
							int orderUnitId = unitCursor.getInt(columnIndex);

							columnIndex = unitCursor.getColumnIndex(ReptileContract.OrderUnits.MULTIPLIER);
							double unitMultiplier = unitCursor.getDouble(columnIndex);

							Uri.Builder stockLevelBuilder = ReptileContract.StockLevels.CONTENT_URI.buildUpon();
							// The order unit ID is appended as a path segment and the warehouse ID
							// passed as a query parameter.
							Uri stockLevelUri = stockLevelBuilder.appendPath(Integer.valueOf(orderUnitId).toString())
								.appendQueryParameter(ReptileContract.StockLevels.WAREHOUSE_ID_PARAM_KEY, Long.valueOf(getSaneWarehouseId()).toString())
								.build();

							Cursor stockLevelCursor = null;

							Log.d(LOG_TAG, String.format("Order units in %d (%s)", productId, toString()));

							// Checked per order unit so a cancelled task stops issuing queries
							// part way through.
							if (isCancelled()) {
								Log.d(LOG_TAG, String.format("Cancelled 2 %d (%s)", productId, toString()));
								return null;
							}

							try {
								//Exactly one stock level per unit
								stockLevelCursor = mContext.getContentResolver()
										.query(stockLevelUri,
												new String[]{ReptileContract.StockLevels._ID, ReptileContract.StockLevels.VALUE},
												null,
												null,
												null);

								// Only the first row is read; a unit with no stock level row adds
								// nothing.
								if (stockLevelCursor.moveToFirst()){
									int stockLevelValueColumnIndex = stockLevelCursor
											.getColumnIndex(ReptileContract.StockLevels.VALUE);
									String stockLevel = stockLevelCursor.getString(stockLevelValueColumnIndex);

									if (lastStockLevel == null) {
										noJumpDetected = true;
									} else if (noJumpDetected) {
										// test the case that all qualified until unit
										// had those stock levels
									    noJumpDetected = stockLevel.equals(lastStockLevel);
									}
									lastStockLevel = stockLevel;

									try {
										double val = Double.parseDouble(lastStockLevel);

										if (total == null) {
											total = 0.0;
										}

										// Each unit's level is weighted by its multiplier: levels
										// 3 and 5 with multipliers 1 and 12 give 3 + 60 = 63.
										total += val * unitMultiplier;
									}  catch (NumberFormatException e) {
										Log.w(LOG_TAG, String.format("Failed to parse double %s", lastStockLevel));
										// non-numeric stock values are given a label
										// rendering instead of a numeric one
									}
								}
							} catch (IllegalArgumentException e) {
								// A unit whose query throws IllegalArgumentException is skipped;
								// the remaining units are still summed.
								Log.w(LOG_TAG, "Failed to get stock levels", e);
							} finally {
								if (stockLevelCursor != null) {
									stockLevelCursor.close();
								}
							}
						}
					}
				} finally {
					if (unitCursor != null) {
						// need to close it otherwise we will exceed cursor limit eventually
						unitCursor.close();
					}
				}
			} else {
				Log.d(LOG_TAG, String.format("Canceleed 1 %d (%s)", productId, toString()));
			}

			StockLevelAndTierParameter toRet = null;
			if (!isCancelled()) {
				String stockLevelValue = null;
				StockLevelTier stockLevelTier = null;
				Log.d(LOG_TAG, String.format("String process %d (%s)", productId, toString()));
				// Decided from the last level read only; a missing level counts as not numeric.
				boolean isNaN = true;
				if (lastStockLevel != null) {
					try {
						Double.parseDouble(lastStockLevel);
						isNaN = false;
					} catch (NumberFormatException e) {
						isNaN = true;
					}
				}

				// Identical labels such as two "Low" levels give the label text and tier; mixed
				// labels leave total null, so the result is null, and levels of 4 and 4 take the
				// numeric path.
				if (noJumpDetected && isNaN) {
					stockLevelValue = getHumanStockLevelStringFromStockLabel(lastStockLevel);
					stockLevelTier = getTierFromStockLevelLabel(lastStockLevel);
				} else if (total != null) {
					stockLevelValue = String.format("%s left", mDefaultDoubleFormatter.format(total));
					stockLevelTier = getTierFromStockLevel(total);
				}

				if (stockLevelValue != null) {
					toRet = new StockLevelAndTierParameter(stockLevelValue,
						stockLevelTier);
				}
			} else {
				Log.d(LOG_TAG, String.format("Cancelled 3 %d (%s)", productId, toString()));
			}

			return toRet;
		}

		/**
		 * Stock level queries need a value, so a null warehouse is replaced by the CustomOrder
		 * placeholder constant.
		 */
		private Integer getSaneWarehouseId() {

			Integer toRet;
			if (mWarehouseId == null) {
				toRet = Integer.valueOf(CustomOrder.NULL_WAREHOUSE_ID_VALUE);
			} else {
				toRet = mWarehouseId;
			}

			return toRet;
		}

		/**
		 * No-stock and low map to LOW, normal and over-stock to HIGH; any other label gives null.
		 */
		private StockLevelTier getTierFromStockLevelLabel(
				String stockLabelValue) {
			StockLevelTier toRet = null;
			if (StockLevelNames.STOCK_LEVEL_NO_STOCK.equals(stockLabelValue)) {
				toRet = StockLevelTier.LOW;
			} else if (StockLevelNames.STOCK_LEVEL_LOW.equals(stockLabelValue)) {
				toRet = StockLevelTier.LOW;
			} else if (StockLevelNames.STOCK_LEVEL_NORMAL.equals(stockLabelValue)) {
				toRet = StockLevelTier.HIGH;
			} else if (StockLevelNames.STOCK_LEVEL_OVER_STOCK.equals(stockLabelValue)) {
				toRet = StockLevelTier.HIGH;
			}
			return toRet;
		}

		/**
		 * Returns null for a label outside the four known names, which leaves runImpl with no
		 * displayable result.
		 */
		private String getHumanStockLevelStringFromStockLabel(String stockLabelValue) {
			String toRet = null;
			if (StockLevelNames.STOCK_LEVEL_NO_STOCK.equals(stockLabelValue)) {
				toRet = mContext.getString(R.string.NoStock);
			} else if (StockLevelNames.STOCK_LEVEL_LOW.equals(stockLabelValue)) {
				toRet = mContext.getString(R.string.LowStock);
			} else if (StockLevelNames.STOCK_LEVEL_NORMAL.equals(stockLabelValue)) {
				toRet = mContext.getString(R.string.NormalStock);
			} else if (StockLevelNames.STOCK_LEVEL_OVER_STOCK.equals(stockLabelValue)) {
				toRet = mContext.getString(R.string.OverStock);
			}
			return toRet;
		}

		/**
		 * Stores the result even when null so the product is not queried again, then updates the
		 * card most recently handed to this task and drops the pending entries.
		 */
		@Override
		protected void onPostExecute(StockLevelAndTierParameter result) {
			super.onPostExecute(result);
			mStockLevelForProduct.put(mProductId, result);
			mProductCard.setStockLevelAndUpdateView(result);
			mStockLevelLimitedTaskList.remove(this);
			mPendingProductIDsStockLevelGetTask.remove(mProductId);
		}

		/**
		 * Nothing is cached, so the next card built for this product starts a new task.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mStockLevelLimitedTaskList.remove(this);
			mPendingProductIDsStockLevelGetTask.remove(mProductId);
		}

		// specifically for line below
		@SuppressWarnings("null")
		private StockLevelTier getTierFromStockLevel(Double stockLevel) {
			if (stockLevel == null) {
				throw new IllegalArgumentException("Non null stock level expected");
			}
			// Below 10 is LOW, 10 up to but not including 50 is MEDUIM, and 50 or more is HIGH; 63
			// gives HIGH and 9.5 gives LOW.
			return stockLevel < 10.0 ? StockLevelTier.LOW : stockLevel >= 10.0 && stockLevel < 50.0 ? StockLevelTier.MEDUIM : StockLevelTier.HIGH;
		}

		/**
		 * Built from the outer adapter and product ID, matching equals, so two tasks for the same
		 * product on one adapter are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + mProductId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StockLevelGetterAsyncTask other = (StockLevelGetterAsyncTask) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (mProductId != other.mProductId)
				return false;
			return true;
		}

		private ProductCardCursorAdapter getOuterType() {
			return ProductCardCursorAdapter.this;
		}
	}

	/**
	 * Task querying the price of a product for the current customer and
	 * setting it on the product card on completion. Tasks are equal when
	 * they are for the same adapter and product ID.
	 *
	 */
	public class PriceQueryAndSetAsyncTask extends AsyncTask<Void, Void, Double> {
		private ProductCard mProductCard;
		private int mProductId;
		private static final String LOG_TAG = "PriceQueryAndSetAsyncTask";

		/**
		 * Constructor, also sets card
		 *
		 * @param productCard
		 * @param productId
		 */
		public PriceQueryAndSetAsyncTask(ProductCard productCard, int productId) {
			mProductCard = productCard;
			mProductId = productId;
			Log.d(LOG_TAG, String.format("Constructing for product ID %d (%s)", productId, toString()));
		}

		@Override
		protected Double doInBackground(Void... params) {
			Log.d(LOG_TAG, String.format("do background product ID %d (%s)", mProductId, toString()));
			final int productId;
			final int customerId;
			// Copies the product and customer IDs into locals under this task's lock before the
			// query runs off the UI thread.
			synchronized (this) {
				productId = mProductId;
				customerId = mCustomerID;
			}

			Double toRet;
			if (!isCancelled()) {
				Log.d(LOG_TAG, String.format("Not cancelled product ID %d  (%s)", productId, toString()));
				toRet = mPriceHelper.getPriceForProduct(productId, customerId);
			} else {
				Log.d(LOG_TAG, String.format("cancelled product ID %d  (%s)", productId, toString()));
				toRet = null;
			}

			return toRet;
		}

		@Override
		protected void onPostExecute(Double result) {
			super.onPostExecute(result);
			// need to keep reference to card in case the adapter no longer points
			// to the product because it got recycled
			mProductCard.setPriceAndUpdateView(result);
			// A null result is cached too, so getPriceStartingTaskIfNotFound does not start
			// another query for the product.
			mPriceForProduct.put(mProductId, result);
			mPendingProductIDsPriceGetTask.remove(mProductId);
			removePendingTask();

		}

		private void removePendingTask() {
			mPriceQueryAndSetterLimitedTasksList.remove(this);
		}

		/**
		 * Only the bookkeeping is cleared; no price is cached, so a later card starts a fresh
		 * query.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			removePendingTask();
			mPendingProductIDsPriceGetTask.remove(mProductId);
		}

		private ProductCardCursorAdapter getOuterType() {
			return ProductCardCursorAdapter.this;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + mProductId;
			return result;
		}

		/**
		 * Equal when the outer adapter and product ID match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PriceQueryAndSetAsyncTask other = (PriceQueryAndSetAsyncTask) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (mProductId != other.mProductId)
				return false;
			return true;
		}
	}

	/**
	 * Receives the best-image result for one product and routes it to the image views still
	 * waiting for that product.
	 */
	private final class TaskFinishedForCurrentImageView
			implements BestImageForProductAsyncTask.ITaskFinishedForCurrentImageView {
		private int mProductID;
		private BestImageForProductAsyncTask mTask;

		public TaskFinishedForCurrentImageView(int productID) {
			this.mProductID = productID;
		}

		public void setTask(BestImageForProductAsyncTask task) {
			this.mTask = task;
		}
		@Override
		public void taskFinished(Uri bestImageForProductData) {
			// remember the best image uri for the product, null included,
			// so it is not searched for again

			mProductImageUriCache.put(mProductID, bestImageForProductData);

			List<ImageView> imageViewList = mImageViewsWaitingForData.get(mProductID);
			if (imageViewList != null) {
				// we may actually receive a nil uri (side case)
				if (bestImageForProductData == null) {
					for(ImageView imageView : imageViewList) {
						Object tag = imageView.getTag();
						// A view whose tag no longer holds this product ID was rebound or cleared
						// and is left alone.
						if (Integer.valueOf(mProductID).equals(tag)) {
							// declare no product
								setNoProductImage(imageView);
						}
					}
				} else {
					for(ImageView imageView : imageViewList) {
						Object tag = imageView.getTag();
						if (Integer.valueOf(mProductID).equals(tag)) {
							// go on and load that bitmap in the grid view
							startImageLoadTask(bestImageForProductData, imageView);
						}
					}
				}
			}

			// Done after the views are handled; later binds of this product find the URI in
			// mProductImageUriCache instead.
			removePendingTaskData();
		}

		private void removePendingTaskData() {
			mImageViewsWaitingForData.remove(mProductID);
			mPendingProductIDsImageGetTask.remove(mProductID);
			mBestImageForProductLimitedTasksList.remove(mTask);
		}

		@Override
		public void taskCanceled() {
			// No URI is cached, so the next bind of this product starts a new search.
			removePendingTaskData();
		}

		/**
		 * Starts a load only when none is in flight for the URI; the URI is marked pending before
		 * the task runs.
		 */
		public void startImageLoadTask(Uri bestProductImageUri, ImageView imageView) {

			if (!mPendingBitmapLoadTask.contains(bestProductImageUri)) {
				mPendingBitmapLoadTask.add(bestProductImageUri);
				BitmapLoadFromFileDescriptorAsyncTask task = new BitmapLoadFromFileDescriptorAsyncTask(
						getContext(),
						imageView,
						new ImageLoadedAndSetSuccessfullyCallback(
								imageView,
								mBitmapCache,
								mFailedToLoadCallback,
								mPendingBitmapLoadTask,
								mContext));

				task.execute(bestProductImageUri);
				mBitmapLoadLimitedTaskList.addExecutedTask(task);
			}
		}
		private ProductCardCursorAdapter getOuterType() {
			return ProductCardCursorAdapter.this;
		}
		/**
		 * Built from the outer adapter and product ID, matching equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + mProductID;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TaskFinishedForCurrentImageView other = (TaskFinishedForCurrentImageView) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (mProductID != other.mProductID)
				return false;
			return true;
		}
	}

	/**
	 * The listener is read when a field gains focus, so replacing it affects fields already bound.
	 */
	public void setEditTextFocusChanged(IFocusChangedListener editTextFocusChanged) {
		mViewFocusedIn = editTextFocusChanged;
	}

	/**
	 * Fields already bound keep the click listener current when they were first set up, because it
	 * is attached only to views with no listener tag.
	 */
	public void setOnProductImageClickedImageListener(View.OnClickListener onImageClicked) {
		mOnImageClickedListener = onImageClicked;
	}

}
