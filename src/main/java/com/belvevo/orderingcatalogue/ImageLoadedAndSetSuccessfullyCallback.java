/*
 * Handles the end of an asynchronous bitmap load for one image view. It clears the URI from the
 * shared pending set and fades the bitmap into the view if the view still shows that item. It then
 * stores the bitmap in the LRU cache, or passes the view to the failure callback when no bitmap
 * came back. The cache and pending set are supplied by the caller and changed in place, so other
 * holders see the removal and the new cache entry.
 */
package com.belvevo.orderingcatalogue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.widget.ImageView;

import com.belvevo.orderingcatalogue.task.BitmapLoadFromFileDescriptorAsyncTask;

import java.util.Set;

/**
 * image loaded callback that will change an image view's image when necessary.
 * Also sets cache and removes the bitmap load task from the pending set.
 */

public class ImageLoadedAndSetSuccessfullyCallback implements
        BitmapLoadFromFileDescriptorAsyncTask.IImageLoadedAndSetSuccessfullyCallback{

    private LruCache<Uri,Bitmap> mBitmapCache;
    private ImageView mImageView;
    private IImageFailedToLoadCallback mLoadingFailedCallback;
    private Set<Uri> mPendingBitmapLoadTask;
    private Context mContext;

    public ImageLoadedAndSetSuccessfullyCallback(@NonNull final ImageView imageView,
                                                 @NonNull final LruCache<Uri,Bitmap> bitmapCache,
                                                 @NonNull final IImageFailedToLoadCallback loadingFailedCallback,
                                                 @NonNull final Set<Uri> pendingBitmapLoadTask,
                                                 @NonNull final Context context) {
        mImageView = imageView;
        mBitmapCache = bitmapCache;
        mContext = context;
        mLoadingFailedCallback = loadingFailedCallback;
        mPendingBitmapLoadTask = pendingBitmapLoadTask;

    }

    @Override
    public void onImageSet(@NonNull final Uri uriLoaded, @Nullable final Bitmap loadedBitmap,
                           final boolean imageStillInView) {
        // Removed first, on success and on failure alike, so the same URI can be requested again
        // later.
        mPendingBitmapLoadTask.remove(uriLoaded);
        if (loadedBitmap != null) {
            if (imageStillInView) {
                // The keyed URI tag stays on the view after this, and the click listener reads it
                // to find the image URI. The setTag(null) below clears only the view's unkeyed
                // tag.
                mImageView.setTag(R.id.product_image_uri_tag_id, uriLoaded);
                ImageViewSourceSetWithFade.fadeImageViewToBitmap(mImageView, loadedBitmap, mContext);
                mImageView.setTag(null);
            }

            /*
            * only put the bitmap in the cache if it isn't already there
             */
            if (mBitmapCache.get(uriLoaded) == null) {
                // The bitmap is cached even when the view has scrolled away, so a later request
                // for this URI can be served from the cache.
                mBitmapCache.put(uriLoaded, loadedBitmap);
            }
        }
        else {
            // A null bitmap is always treated as a failure, whether or not the view is still in
            // view.
            mLoadingFailedCallback.imageLoadingFailed(mImageView);
        }

    }

    // callback interface for image loading failures
    public interface IImageFailedToLoadCallback {
        void imageLoadingFailed(@NonNull final ImageView failedImageView);
    }
}
