/*
 * Runs on a background thread a query of one product's file rows, then asks the resolver for each
 * file's MIME type through its file-path uri and keeps the largest file whose type starts with
 * "image/". The listener is called on the main thread: taskFinished from onPostExecute with the
 * uri or null, or taskCanceled from onCancelled once cancel has been called, in which case
 * onPostExecute is not run. The scan stops early when the task is cancelled.
 */
package com.belvevo.orderingcatalogue.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import com.belvevo.reptile.provider.ReptileContract;

/**
 * Finds the best image of a product: the largest of its files whose type is an image. Hands the
 * image's ProductFile uri, or null when the product has none, to the listener.
 */
public class BestImageForProductAsyncTask extends AsyncTask<Integer, Void, Uri> {

    public interface ITaskFinishedForCurrentImageView {
        void taskFinished(Uri bestImageForProductData);

        void taskCanceled();
    }

    private Context mContext;
    private ITaskFinishedForCurrentImageView mListener;

    public BestImageForProductAsyncTask(Context context, ITaskFinishedForCurrentImageView listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Uri doInBackground(Integer... productIds) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Only productIds[0] is read, so extra ids are ignored and executing with none throws.
        Uri productFilesUri = ContentUris.withAppendedId(ReptileContract.ProductFiles.CONTENT_URI, productIds[0]);
        Cursor files = contentResolver.query(productFilesUri,
                new String[]{ReptileContract.ProductFiles._ID, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null);
        Uri bestImage = null;
        // Starting below zero lets even a zero-byte image beat "no image yet". Because the
        // comparison is strict, ties keep the earlier file: sizes 500, 900, 900 keep the second
        // row.
        long bestSize = -1;
        try {
            // The null check covers a query that returns no cursor. Checking isCancelled on each
            // row lets a cancel stop the scan between rows.
            while (files != null && files.moveToNext() && !isCancelled()) {
                long fileId = files.getLong(files.getColumnIndex(ReptileContract.ProductFiles._ID));
                long size = files.getLong(files.getColumnIndex(OpenableColumns.SIZE));
                Uri fileUri = ContentUris.withAppendedId(ReptileContract.ProductFiles.FILE_PATH_URI, fileId);
                // Each row costs a further provider call, because the type comes from the file uri
                // and not from the queried columns.
                String type = contentResolver.getType(fileUri);
                if (type != null && type.startsWith("image/") && size > bestSize) {
                    bestImage = fileUri;
                    bestSize = size;
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a column
            // throws.
            if (files != null) {
                files.close();
            }
        }
        return bestImage;
    }

    @Override
    protected void onPostExecute(Uri result) {
        mListener.taskFinished(result);
    }

    @Override
    protected void onCancelled() {
        mListener.taskCanceled();
    }
}
