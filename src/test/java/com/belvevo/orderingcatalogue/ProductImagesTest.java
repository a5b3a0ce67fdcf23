/*
 * Checks, through Robolectric, the image on each catalogue card. The tests cover which product
 * file's URI is tagged on the image view, that its bitmap loads, the placeholder when no image is
 * usable, and the view intent or toast on a tap. setUp starts the activity before every test, and
 * cards are found by product name through the CatalogueRun rule.
 */
package com.belvevo.orderingcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.belvevo.reptile.provider.ReptileContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductImagesTest {

    private static final android.net.Uri LAMP_IMAGE =
            ContentUris.withAppendedId(ReptileContract.ProductFiles.FILE_PATH_URI, 1);

    @Rule
    public final CatalogueRun run = new CatalogueRun();

    private ProductListActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = run.start(CatalogueRun.orderIntent());
    }

    private ImageView image(String product) {
        return (ImageView) run.card(product).findViewById(R.id.imageView1);
    }

    /**
     * The card's image is expected to be a TransitionDrawable whose layer 1 is the drawable it
     * fades to; any other drawable makes this cast throw.
     */
    private static Drawable shown(ImageView imageView) {
        return ((TransitionDrawable) imageView.getDrawable()).getDrawable(1);
    }

    @Test
    public void cardShowsTheProductsLargestImageFile() {
        ImageView imageView = image("Basking Lamp");

        // the manual is larger but no image; the smaller thumbnail's file is missing
        assertEquals(LAMP_IMAGE, imageView.getTag(R.id.product_image_uri_tag_id));
        assertNotNull(((BitmapDrawable) shown(imageView)).getBitmap());
    }

    @Test
    public void cardBuiltAgainOnAnotherViewWhileItsImageLoadsGetsTheImage() {
        // Destroys the activity from setUp and starts a new one that stops as soon as its cards
        // show, so that the image work can be stepped through: first the background tasks, then
        // the main looper.
        run.controller.pause().stop().destroy();
        run.startUntilCardsShow();
        // the best images are found; their bitmaps wait to load
        run.background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = run.grid();
        // A null convert view makes the adapter build a second view for the first product while
        // its bitmap is still pending; that view must still get the URI tag and the bitmap.
        ImageView rebuilt = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView1);
        run.settle();

        assertEquals(LAMP_IMAGE, rebuilt.getTag(R.id.product_image_uri_tag_id));
        assertNotNull(((BitmapDrawable) shown(rebuilt)).getBitmap());
    }

    @Test
    public void productWithoutImageOrWithAMissingFileShowsThePlaceholder() {
        // getCreatedFromResId gives the resource a drawable was built from, so this identifies the
        // product_not_found placeholder.
        assertEquals(R.drawable.product_not_found, shadowOf(shown(image("Cricket Feed"))).getCreatedFromResId());
        assertEquals(R.drawable.product_not_found, shadowOf(shown(image("Heat Mat"))).getCreatedFromResId());
    }

    @Test
    public void tappingAShownImageViewsIt() {
        image("Basking Lamp").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(LAMP_IMAGE, started.getData());
    }

    @Test
    public void tappingAnImageNoAppCanViewShowsAToast() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves a started intent, so the tap is expected to end in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        image("Basking Lamp").performClick();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_activity_for_action)));
    }
}
