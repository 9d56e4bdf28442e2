/*
 * Decodes an image from a content URI on a background thread and shows it in the given ImageView
 * on the main thread. If decoding fails or no URI is passed, the view is left untouched.
 */
package com.syteza.gallery.trash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

public class AlbumIconAsyncTask extends AsyncTask<Uri, Void, Bitmap> {
    Context mContext;
    ImageView mImageView;

    public AlbumIconAsyncTask(Context context, ImageView imageview) {
        mContext = context;
        mImageView = imageview;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Bitmap bitmap = null;
        try {
            if (params.length > 0) {
                Uri uri = params[0];
                // Only the first URI is used. Any exception, including a missing file, is caught
                // below and yields a null bitmap.
                ParcelFileDescriptor pdf = mContext.getContentResolver().openFileDescriptor(uri, "r");
                if (pdf != null) {
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(pdf.getFileDescriptor());
                    } finally {
                        // Closed in finally so the descriptor is released even if decoding throws.
                        pdf.close();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            mImageView.setImageBitmap(result);
        }
        super.onPostExecute(result);
    }

}
