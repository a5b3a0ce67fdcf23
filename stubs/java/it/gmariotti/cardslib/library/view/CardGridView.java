/*
 * Stand-in for the cardslib library's CardGridView, which no registry reachable here serves:
 * a plain GridView for the cards.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CardGridView extends GridView {

    public CardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
