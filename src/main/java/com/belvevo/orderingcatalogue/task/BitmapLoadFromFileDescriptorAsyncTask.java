/*
 * Snapshots the image view's plain tag and its uri tag when constructed, decodes the bitmap in the
 * background, and on the main thread compares the snapshots with the view's current tags. The
 * callback always gets the bitmap together with that verdict and decides itself whether to show or
 * keep it. No onCancelled is overridden, so a cancelled task never calls the callback.
 */
package com.belvevo.orderingcatalogue.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import com.belvevo.orderingcatalogue.R;

import java.io.IOException;

/**
 * Loads a bitmap from a content uri through a read-only file descriptor and hands it, or null
 * when it can't be opened or decoded, to the callback, telling whether the image view still
 * waits for it: not rebound to other data since the task started.
 */
public class BitmapLoadFromFileDescriptorAsyncTask extends AsyncTask<Uri, Void, Bitmap> {

    private static final String LOG_TAG = BitmapLoadFromFileDescriptorAsyncTask.class.getName();

    public interface IImageLoadedAndSetSuccessfullyCallback {
        void onImageSet(Uri uriLoaded, Bitmap loadedBitmap, boolean imageStillInView);
    }

    private Context mContext;
    private ImageView mImageView;
    private IImageLoadedAndSetSuccessfullyCallback mCallback;
    private Object mViewTagAtStart;
    private Object mUriTagAtStart;
    private Uri mUri;

    public BitmapLoadFromFileDescriptorAsyncTask(Context context, ImageView imageView,
                                                 IImageLoadedAndSetSuccessfullyCallback callback) {
        mContext = context;
        mImageView = imageView;
        mCallback = callback;
        // The snapshots are taken in the constructor, so the task must be created right after the
        // view is bound to the data this load is for. Creating it later would compare against the
        // wrong binding.
        mViewTagAtStart = imageView.getTag();
        mUriTagAtStart = imageView.getTag(R.id.product_image_uri_tag_id);
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        // Kept in a field because onPostExecute receives only the bitmap, yet the callback needs
        // the uri.
        mUri = uris[0];
        Bitmap bitmap = null;
        try {
            // A uri that can't be opened throws FileNotFoundException, an IOException, which is
            // caught below and leaves the bitmap null. Data that can't be decoded makes
            // decodeFileDescriptor return null.
            ParcelFileDescriptor descriptor = mContext.getContentResolver().openFileDescriptor(mUri, "r");
            if (descriptor != null) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
                } finally {
                    // If close itself throws, the exception is logged below. A bitmap that was
                    // already decoded is still returned, since it was assigned before finally ran.
                    descriptor.close();
                }
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to load image " + mUri, e);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Both tags must match. If the view was rebound to another product while decoding, its tag
        // differs, stillInView is false, and the callback can drop the bitmap.
        boolean stillInView = equal(mViewTagAtStart, mImageView.getTag())
                && equal(mUriTagAtStart, mImageView.getTag(R.id.product_image_uri_tag_id));
        mCallback.onImageSet(mUri, bitmap, stillInView);
    }

    private static boolean equal(Object a, Object b) {
        // Null-tolerant equality: two null tags count as equal, and a null snapshot against a set
        // tag does not.
        return a == null ? b == null : a.equals(b);
    }
}
