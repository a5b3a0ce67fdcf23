/*
 * Stand-in for the cardslib library's Card, which no registry reachable here serves: only the
 * members this app calls. A card holds an inner layout and fills the views of that layout.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {

    private final Context mContext;
    private final int mInnerLayout;
    private boolean mShadow;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setShadow(boolean shadow) {
        mShadow = shadow;
    }

    /**
     * Fills the inner layout's views; parent is the card's view holding the inner layout.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
