/*
 * Card for one catalogue product that shows its name, code, formatted price and coloured stock
 * level. Product data are set through the setters first; the card library then calls
 * setupInnerViewElements to bind them to views found through ViewTagGetter. That step also tags
 * the price and stock views with the product id. Later price or stock changes go through the
 * AndUpdateView methods, which store the value and redraw only if the held view still carries this
 * product's id.
 */
package com.belvevo.orderingcatalogue;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevo.orderingcatalogue.view.ViewTagGetter;

import it.gmariotti.cardslib.library.internal.Card;

import java.text.NumberFormat;

public class ProductCard extends Card {


    /**
     * Supplies the quantity text for a product id; getQuantityString asks it on demand.
     */
    public interface IQuantityStringGetter {
        public String getQuantity(final int productId);
    }

    /**
     * Quantity edit events for a card, each passed the product id so one handler can serve many
     * cards.
     */
    public interface IQuantityChangedCallback {
        public void onMinusPressed(@NonNull final EditText quantityEditText,
                                   final int productId);
        public void onPlusPressed(@NonNull final EditText quantityEditText,
                                  final int productId);
        public void onTextChangedCallback(@NonNull final Editable text,
                                          final int productId);
    }

    private String mName;
    private String mCode;
    private TextView mPriceTextView;
    private TextView mStockLevelTextView;
    private int mProductId;
    private Double mPrice;
    private String mStockLevel;
    private StockLevelTier mStockLevelTier;
    private IQuantityStringGetter mQuantityGetter;

    /**
     * Static and replaced by each constructor call, so every card formats prices with the currency
     * code of the last card built.
     */
    private static NumberFormat sFormatter;

    public ProductCard(@NonNull final Context context, @NonNull final String currencyCode) {
        //Create a Card
        super(context, R.layout.product_card_inner_layout);
        sFormatter = DoubleFormatterFactory.getDoubleCurrencyFormatter(currencyCode);
        setShadow(true);
    }

    /**
     * This method builds the inner layout. We are overriding this method to fill in info on the card.
     *
     * @param parent
     * @param view
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        //Retrieve product name
        super.setupInnerViewElements(parent, view);
        TextView title = (TextView) ViewTagGetter.getViewFromTag(parent,
                R.id.product_name_text_view_tag_id, R.id.productNameTextView);
        title.setText(mName);

        TextView code = (TextView) ViewTagGetter.getViewFromTag(parent,
                R.id.product_code_text_view_tag_id, R.id.productCodeTextView);
        code.setText(mCode);

        mPriceTextView = (TextView) ViewTagGetter.getViewFromTag(parent,
                R.id.price_text_view_tag_id, R.id.priceTextView);
        // The product id tag lets setPriceAndUpdateView tell whether this view still belongs to
        // this card before redrawing it.
        mPriceTextView.setTag(R.id.product_id_on_price_tag_id, Integer.valueOf(mProductId));
        setPriceOnTextView();

        mStockLevelTextView = (TextView) ViewTagGetter.getViewFromTag(parent,
                R.id.stock_level_text_view_tag_id, R.id.stockLevelTextView);
        // The stock view uses the same tag key as the price view; they are different views, so
        // their tags do not clash.
        mStockLevelTextView.setTag(R.id.product_id_on_price_tag_id, Integer.valueOf(mProductId));
        setStockLevelTextView();
    }

    /* Put the stock text view in the stock level tier colour and set the text.
    * If null input, this means no stock level known so set invisible.
     */
    private void setStockLevelTextView() {

        // Both value and tier are required; if either is null the view is set to GONE, so it takes
        // no layout space.
        if (mStockLevel != null && mStockLevelTier != null) {

            Resources resources = mStockLevelTextView.getResources();
            int colour;
            switch(mStockLevelTier) {
                case LOW:
                    colour = resources.getColor(R.color.low_stock_colour);
                    break;
                case MEDUIM:
                    colour = resources.getColor(R.color.medium_stock_colour);
                    break;
                case HIGH:
                    colour = resources.getColor(R.color.high_stock_colour);
                    break;
                default:
                    // Not reached for the three enum values; only a tier added to the enum without
                    // a case here would throw.
                    throw new IllegalStateException("Invalid stock tier");
            }

            mStockLevelTextView.setTextColor(colour);
            mStockLevelTextView.setText(mStockLevel);
            mStockLevelTextView.setVisibility(View.VISIBLE);
        }
        else {
            mStockLevelTextView.setVisibility(View.GONE);
        }
    }

    /* If price not set, set to empty */
    private void setPriceOnTextView() {

        String priceString = "";
        if (mPrice != null) {
            // For example, with currency code EUR and an en_US default locale, 12.5 formats as
            // €12.50.
            priceString = sFormatter.format(mPrice);
        }
        mPriceTextView.setText(priceString);

    }

    public void setPriceAndUpdateView(Double price) {
        setPrice(price);

        // mPriceTextView is null until setupInnerViewElements runs; in that case only the stored
        // price changes, and it is drawn at the next setup.
        if (mPriceTextView != null &&
                Integer.valueOf(mProductId).equals(mPriceTextView.getTag(R.id.product_id_on_price_tag_id))) {
            setPriceOnTextView();
        }
    }

    public void setStockLevelAndUpdateView(StockLevelAndTierParameter parameterObject) {
        setStockLevelAndTier(parameterObject);

        if (mStockLevelTextView != null &&
                Integer.valueOf(mProductId).equals(mStockLevelTextView.getTag(R.id.product_id_on_price_tag_id))) {
            setStockLevelTextView();
        }
    }

    //setters and getters
    public String getProductName() {
        return mName;
    }

    public void setProductName(String name) {
        this.mName = name;
    }

    /* Do a callback to get the quantity currently in the cart if there is a callback */
    public String getQuantityString() {
        // Returns an empty string when no getter is set, for example after
        // setQuantityGetterCallback(null).
        return  (mQuantityGetter != null) ? mQuantityGetter.getQuantity(mProductId) : "";
    }

    public void setQuantityGetterCallback(@Nullable final IQuantityStringGetter quantityCallback) {
        mQuantityGetter = quantityCallback;
    }

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int productId) {
        this.mProductId = productId;
    }

    public Double getPrice() {
        return mPrice;
    }

    public void setPrice(Double price) {
        this.mPrice = price;
    }

    public String getStockLevel() {
        return mStockLevel;
    }

    public void setStockLevel(String stockLevel) {
        this.mStockLevel = stockLevel;
    }

    public StockLevelTier getStockLevelTier() {
        return mStockLevelTier;
    }

    public void setStockLevelTier(StockLevelTier stockLevelTier) {
        this.mStockLevelTier = stockLevelTier;
    }

    /**
     * A null parameter clears both fields, which makes setStockLevelTextView hide the stock view
     * on its next run.
     */
    public void setStockLevelAndTier(@Nullable final StockLevelAndTierParameter parameter) {
        if (parameter != null) {
            setStockLevel(parameter.stockLevel);
            setStockLevelTier(parameter.stockTier);
        }
        else {
            setStockLevel(null);
            setStockLevelTier(null);
        }
    }

    public String getProductCode() {
        return mCode;
    }

    public void setProductCode(String code) {
        this.mCode = code;
    }
}
