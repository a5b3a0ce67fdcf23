/*
 * Shows a new image by fading it in over a transparent layer instead of swapping it at once. The
 * bitmap entry point wraps the bitmap in a resource-aware drawable and hands it to the drawable
 * entry point. That entry point builds a two-layer transition and starts it.
 */
package com.belvevo.orderingcatalogue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

/**
 * Fade bitmaps into an image view.
 */
public class ImageViewSourceSetWithFade {

    // time in ms for a new image to fade in on the image view.
    private static final int IMAGE_FADE_TIME_MS = 100;

    public static void fadeImageViewToBitmap (@NonNull final ImageView destinationImageView,
                     @NonNull final Bitmap newImage, @NonNull final Context context) {


        BitmapDrawable targetDrawable = new BitmapDrawable(context.getResources(), newImage);
        fadeToDrawable(destinationImageView, targetDrawable);
    }

    public static void fadeToDrawable (@NonNull final ImageView destinationImageView,
                                              @NonNull final Drawable targetDrawable) {

        // Layer 0 is transparent, so the transition fades from nothing up to the target over
        // IMAGE_FADE_TIME_MS (100 ms); the view's previous image takes no part in the fade.
        Drawable[] drawableLayers = new Drawable[2];
        drawableLayers[0] = new ColorDrawable(Color.TRANSPARENT);
        drawableLayers[1] = targetDrawable;
        TransitionDrawable transitionDrawable = new TransitionDrawable(drawableLayers);
        destinationImageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(IMAGE_FADE_TIME_MS);
    }
}
