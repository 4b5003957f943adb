package dk.torrodex.android.babymonitor.services;

import android.content.Context;
import android.graphics.Bitmap;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.utils.Utils;

import java.io.IOException;

/**
 * Uploads a picture to the image receiver on the calling thread, using the same upload as
 * ImageSenderAsyncThread, and returns the picture id the server answers with (-1 if none).
 */
public class ImageSender {

    private final Context mContext;

    public ImageSender(Context context) {
        mContext = context;
    }

    /**
     * The upload runs on the calling thread, so this must not be called from the main thread.
     * Upload failures surface as IOException.
     */
    public int sendImage(Bitmap bitmap, String msisdn) throws IOException {
        String url = mContext.getString(R.string.url_image_receiver)
                + "?uniquekey=" + Utils.getUniqueKey(mContext);
        return new ImageSenderAsyncThread(url).sendImage(bitmap, msisdn);
    }
}
