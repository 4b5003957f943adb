package dk.torrodex.android.babymonitor.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * AttentionService for Lollipop and later. From Android 6.0 the torch is switched with
 * CameraManager.setTorchMode (camera2), which needs no open camera; on 5.x the old camera API of
 * AttentionServiceImpl is used. Vibration and the notification are shared with AttentionServiceImpl.
 */
public class AttentionServiceLollipopImpl extends AttentionServiceImpl {

    private static final String TAG = AttentionServiceLollipopImpl.class.getSimpleName();

    /** The camera whose torch this service turned on, or null. */
    private String mTorchCameraId;

    @Override
    protected void torchOn(Context context) {
        // CameraManager.setTorchMode exists only from Android 6.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            super.torchOn(context);
            return;
        }
        setTorchMode(context, true);
    }

    @Override
    protected void torchOff(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            super.torchOff(context);
            return;
        }
        setTorchMode(context, false);
    }

    @Override
    protected void releaseTorch(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            super.releaseTorch(context);
            return;
        }
        // No camera is held in this mode, so releasing only forgets the id; the next flash looks
        // it up again.
        setTorchMode(context, false);
        mTorchCameraId = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setTorchMode(Context context, boolean on) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return;
        }
        try {
            if (mTorchCameraId == null) {
                if (!on) {
                    // The torch was never turned on by this service.
                    return;
                }
                mTorchCameraId = findTorchCamera(cameraManager);
                if (mTorchCameraId == null) {
                    Log.d(TAG, "No camera with a flash unit");
                    return;
                }
            }
            // Fails with CameraAccessException while another app has the camera open.
            cameraManager.setTorchMode(mTorchCameraId, on);
        } catch (CameraAccessException | RuntimeException e) {
            // Camera in use or disconnected, or the id is no longer valid.
            Log.e(TAG, "Could not set torch " + (on ? "on" : "off"), e);
        }
    }

    /**
     * A camera with a flash unit, preferring the back-facing one; null if there is none.
     */
    private static String findTorchCamera(CameraManager cameraManager) throws CameraAccessException {
        String anyWithFlash = null;
        for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable == null || !flashAvailable) {
                continue;
            }
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A back-facing camera wins even when a front camera with a flash comes earlier in the
            // list.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
            if (anyWithFlash == null) {
                anyWithFlash = cameraId;
            }
        }
        return anyWithFlash;
    }
}
