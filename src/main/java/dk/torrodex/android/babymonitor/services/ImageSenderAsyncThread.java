/*
 * Scales a bitmap to a JPEG thumbnail about 320 pixels high, Base64-encodes it and POSTs it as a
 * form field to the URL given at construction, off the main thread. sendImages stores the callback
 * and starts an AsyncTask whose background step calls sendImage. onPostExecute then reports to the
 * callback on the main thread, with success when the server's reply parsed to a number other than
 * -1.
 */
package dk.torrodex.android.babymonitor.services;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

public class ImageSenderAsyncThread {

    private String mUrl;
    /**
     * Replaced on every sendImages call, so a task still running from an earlier call reports to
     * the newest callback.
     */
    private OnImageSenderAsyncThreadCallback mCallback;

    public interface OnImageSenderAsyncThreadCallback {
        void onImageSent(boolean success, String msgId);
    }

    public ImageSenderAsyncThread(String url) {
        mUrl = url;
    }

    public void sendImages(Bitmap b, OnImageSenderAsyncThreadCallback callback) {
        mCallback = callback;
        new ImageSenderAsyncTask().execute(b);
    }

    private class ImageSenderAsyncTask extends AsyncTask<Bitmap, Void, Integer> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Bitmap... bitmaps) {
            // -1 marks failure. It stays when the bitmap is null, when the send throws IOException
            // or when the reply is not an integer, and a server reply of -1 is treated the same
            // way.
            int result = -1;
            try {
                result = sendImage(bitmaps[0], "00000000");
            } catch (IOException e){
                Log.e(ContentValues.TAG, "Could not send image", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mCallback != null) {
                if (result != -1) {
                    mCallback.onImageSent(true, "" + result);
                } else {
                    mCallback.onImageSent(false, null);
                }
            }
        }
    }

    int sendImage(Bitmap b, String msisdn) throws IOException {
        int responsecode = -1;
        if (b != null) {

            int h = b.getHeight();
            int w = b.getWidth();
            Double aspect = ((double) w) / ((double) h);

            // aspect < 1, portrait
            // aspect == 1.0, square
            // aspect > 1.0, landscape

            int thumbnailHeight = 320;
            // The width keeps the aspect ratio at a height of 320: a 640×480 bitmap has aspect
            // 1.333 and gets width 426.
            int thumbnailWidth = (int) (aspect * thumbnailHeight);

            Matrix mtx = new Matrix();
            // Both factors come out near 320/h (0.667 and 0.666 for 640×480), so createBitmap
            // yields about 427×320.
            mtx.postScale((float) thumbnailHeight / (float) h, (float) thumbnailWidth / (float) w);

            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, w, h, mtx, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b2.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] imageByteArray = baos.toByteArray();

            byte[] data = Base64.encodeBase64(imageByteArray);

            String imageData = new String(data);

            // Base64 output can contain +, / and =, so it is URL-encoded before going into the
            // form body. After encoding the body is plain ASCII, so the getBytes length matches
            // what writeBytes sends at one byte per char.
            String urlParameters = "imagedata=" + URLEncoder.encode(imageData, "UTF-8") + "&receivermsisdn=" + URLEncoder.encode(msisdn, "UTF-8");
            URL url = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AudioMonitorService.PICTURE_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            Log.d("ImageSender", "Response: " + response.toString());
            try {
                // Reply lines are joined without separators and trimmed. The whole reply must be
                // one integer, which becomes the message id passed to the callback.
                responsecode = Integer.valueOf(response.toString().trim());
            } catch (NumberFormatException e) {
                Log.e("ImageSender", "Could not convert response");
            }
        }
        return responsecode;
    }
}
