package com.belvevo.orderingcatalogue.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helper.
 */
public class Keyboard {

    /**
     * Hides the soft keyboard from the focused window of the activity the context belongs to.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getWindow().getDecorView();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
