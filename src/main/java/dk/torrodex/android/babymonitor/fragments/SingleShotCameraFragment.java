package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import dk.torrodex.android.babymonitor.R;

/**
 * Opens the back camera while resumed, shows its preview in a SurfaceView and takes a single
 * picture on request. The picture is handed to an {@link OnSingleShotCameraListener} as a
 * Bitmap, or as null when no camera could be used or the picture could not be decoded.
 */
@SuppressWarnings("deprecation")
public class SingleShotCameraFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = SingleShotCameraFragment.class.getSimpleName();

    private Camera mCamera;
    /**
     * -1 while no camera is open; setCameraOrientation reads it.
     */
    private int mCameraId = -1;
    private SurfaceHolder mSurfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to restart the preview.
     */
    private boolean mSurfaceReady = false;
    private boolean mPreviewRunning = false;
    /**
     * Rotation in degrees that turns the jpeg from the sensor upright for the current display.
     */
    private int mPictureRotation = 0;
    /**
     * Set while a picture is being taken; it gets the result of that picture.
     */
    private OnSingleShotCameraListener mPendingListener;

    public static SingleShotCameraFragment newInstance() {
        return new SingleShotCameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_singleshotcamera, container, false);

        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.singleShotCameraPreview);
        mSurfaceHolder = surfaceView.getHolder();
        // The surface callbacks drive the preview; they are removed again in onDestroyView.
        mSurfaceHolder.addCallback(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // With the holder null, startPreview does nothing until the view is created again.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
            mSurfaceHolder = null;
        }
        mSurfaceReady = false;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does nothing if a camera is already open, and leaves mCamera null if none can be opened.
        openCamera();
        // The surface survives a pause, so the preview is restarted here if it already exists.
        if (mSurfaceReady) {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        // Releasing on every pause also reports a pending picture as null, so its listener is
        // still called exactly once.
        releaseCamera();

        super.onPause();
    }

    /**
     * Takes one picture with the open camera. The listener is called once, with the picture, or
     * with null if there is no camera, taking the picture fails or the camera is released before
     * the picture arrives.
     */
    public void takePicture(OnSingleShotCameraListener listener) {
        if (listener == null) {
            return;
        }

        if (mCamera == null) {
            Log.e(TAG, "No camera available, cannot take picture");
            listener.onCameraSnapshot(null);
            return;
        }

        // Only one picture at a time. A second request gets null at once instead of replacing the
        // pending listener.
        if (mPendingListener != null) {
            Log.e(TAG, "A picture is already being taken");
            listener.onCameraSnapshot(null);
            return;
        }

        // Set before takePicture so that the jpeg callback and releaseCamera both find it.
        mPendingListener = listener;
        try {
            mCamera.takePicture(null, null, mJpegCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not take picture", e);
            // Cleared before the listener is called, so the listener may ask for a new picture.
            mPendingListener = null;
            listener.onCameraSnapshot(null);
        }
    }

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera stops its preview after taking a picture. It is not restarted here.
            mPreviewRunning = false;

            // Taken and cleared before decoding and calling back, so a listener that asks for
            // another picture is not refused as pending.
            OnSingleShotCameraListener listener = mPendingListener;
            mPendingListener = null;

            Bitmap bitmap = decodePicture(data);
            // Null when releaseCamera has already reported this picture as null.
            if (listener != null) {
                listener.onCameraSnapshot(bitmap);
            }
        }
    };

    /**
     * Decodes the jpeg and turns it upright; returns null if it cannot be decoded.
     */
    private Bitmap decodePicture(byte[] data) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "No picture data received");
            return null;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                Log.e(TAG, "Could not decode picture");
                return null;
            }

            // With mPictureRotation 90, a 4000x3000 jpeg becomes a 3000x4000 bitmap.
            if (mPictureRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(mPictureRotation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return the source itself; recycling it then would destroy the
                // result.
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not enough memory to decode picture", e);
            return null;
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not decode picture", e);
            return null;
        }
    }

    /**
     * Opens the first back-facing camera, or the first camera if there is none facing back.
     * Leaves mCamera null if no camera can be opened.
     */
    private void openCamera() {
        if (mCamera != null) {
            return;
        }

        try {
            // mCameraId is set before opening because setCameraOrientation reads it.
            mCameraId = findBackCameraId();
            if (mCameraId >= 0) {
                mCamera = Camera.open(mCameraId);
            } else {
                // No camera info available; Camera.open() opens the default back camera, or
                // returns null if there is none.
                mCamera = Camera.open();
                // Id 0 is assumed for the default camera so that setCameraOrientation has an id to
                // read.
                mCameraId = 0;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open camera", e);
            mCamera = null;
        }

        // Reached both when opening threw and when Camera.open() returned null.
        if (mCamera == null) {
            Log.e(TAG, "No camera found");
            mCameraId = -1;
            return;
        }

        // Needs both mCamera and mCameraId, so it runs only after a successful open.
        setCameraOrientation();
    }

    private int findBackCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }

        // Without a back camera the first camera (id 0) is used; -1 only when there is no camera.
        return numberOfCameras > 0 ? 0 : -1;
    }

    /**
     * Turns the preview to match the display and remembers how much the picture must be rotated.
     */
    private void setCameraOrientation() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);

            int degrees = 0;
            Activity activity = getActivity();
            if (activity != null) {
                switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        degrees = 0;
                        break;
                }
            }

            int displayOrientation;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0, and
                // display orientation 0.
                mPictureRotation = (info.orientation + degrees) % 360;
                // The front preview is mirrored.
                displayOrientation = (360 - mPictureRotation) % 360;
            } else {
                // The + 360 keeps the result non-negative. A back sensor at 90 gives 90 in
                // portrait and (90 - 90 + 360) % 360 = 0 with the display at 90.
                mPictureRotation = (info.orientation - degrees + 360) % 360;
                displayOrientation = mPictureRotation;
            }

            mCamera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            // Without camera info the picture is delivered as the sensor gives it.
            Log.e(TAG, "Could not read camera orientation", e);
            mPictureRotation = 0;
        }
    }

    private void startPreview() {
        if (mCamera == null || mSurfaceHolder == null) {
            return;
        }

        try {
            // A running preview is stopped before the display is set again, as when the surface
            // size changes.
            if (mPreviewRunning) {
                mCamera.stopPreview();
                mPreviewRunning = false;
            }
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            mPreviewRunning = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start camera preview", e);
        }
    }

    private void stopPreview() {
        if (mCamera != null && mPreviewRunning) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not stop camera preview", e);
            }
        }
        // Cleared even when stopping threw, so the next start does not try to stop it again.
        mPreviewRunning = false;
    }

    /**
     * Releases the camera; a picture still being taken is reported as null, since its callback
     * will not come any more.
     */
    private void releaseCamera() {
        // The preview is stopped while the camera can still be used, before it is released.
        stopPreview();

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        // Cleared before the call. A listener that asks again is then refused because there is no
        // camera, not because a picture is pending.
        OnSingleShotCameraListener listener = mPendingListener;
        mPendingListener = null;
        if (listener != null) {
            listener.onCameraSnapshot(null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // Does nothing while no camera is open; onResume starts the preview later.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        // Restart the preview with the new surface size, but not while a picture is taken.
        if (mPendingListener == null) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // The camera stays open; only the preview stops until a new surface exists.
        stopPreview();
    }

    /**
     * Receives the result of {@link #takePicture(OnSingleShotCameraListener)}.
     */
    public interface OnSingleShotCameraListener {
        /**
         * @param bitmap the picture, or null if no picture could be taken
         */
        void onCameraSnapshot(Bitmap bitmap);
    }
}
