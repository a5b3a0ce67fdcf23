/*
 * Stand-in for the cardslib library's CardGridCursorAdapter, which no registry reachable here
 * serves: only the members this app calls. Each row's view is a card frame; binding builds the
 * row's card from the cursor, puts the card's inner layout in the frame once, and lets the card
 * fill it with the frame as parent.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;

public abstract class CardGridCursorAdapter extends CursorAdapter {

    public CardGridCursorAdapter(Context context) {
        super(context, null, 0);
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract Card getCardFromCursor(Cursor cursor);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new FrameLayout(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Card card = getCardFromCursor(cursor);
        ViewGroup cardView = (ViewGroup) view;
        if (cardView.getChildCount() == 0) {
            LayoutInflater.from(context).inflate(card.getInnerLayout(), cardView, true);
        }
        card.setupInnerViewElements(cardView, cardView.getChildAt(0));
    }
}
