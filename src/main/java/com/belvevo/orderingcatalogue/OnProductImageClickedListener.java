package com.belvevo.orderingcatalogue;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Wrapping listener that will do nothing if the product image that was clicked
 * has EMPTY as a tag. Calls the wrapped function only if it is a valid URI click.
 */

public class OnProductImageClickedListener implements View.OnClickListener {

    private IOnValidImageUriClicked mValidUriClicked;
    public interface IOnValidImageUriClicked {
        public void onUriImageClicked(@NonNull final Uri imageUri);
    }

    public OnProductImageClickedListener(@NonNull final IOnValidImageUriClicked validUriClicked) {
        mValidUriClicked = validUriClicked;
    }

    @Override
    public void onClick(View v) {
        Object uriTag = v.getTag(R.id.product_image_uri_tag_id);
        if (uriTag != null) {
            Uri imageUriTagged = (Uri)uriTag;
            if (!imageUriTagged.equals(Uri.EMPTY) && mValidUriClicked != null) {
                mValidUriClicked.onUriImageClicked(imageUriTagged);
            }
        }
    }
}
