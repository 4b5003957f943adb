/*
 * Maps numeric permission codes to sets of Android runtime permissions and checks them against
 * what the app has been granted. getManifestPermission builds the set for a code. checkPermission
 * folds every permission in that set into one PermissionType that tells the caller whether to
 * explain, request or proceed. checkSinglePermission asks whether any one of them is granted, and
 * the class holds no state.
 */
package dk.torrodex.android.babymonitor.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dk.torrodex.android.babymonitor.models.PermissionType;

public class PermissionManager {

	private static final String TAG = PermissionManager.class.getSimpleName();
	/**
	 * Each code selects a set in getManifestPermission; a code without a case there maps to an
	 * empty set.
	 */
	public static final int PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER = 101;
	public static final int PERMISSION_CODE_AUDIO = 103;
	public static final int PERMISSION_CODE_TEXT_PHONE_AUDIO = 104;
	public static final int PERMISSION_CODE_PHONE_AUDIO_CAMERA = 105;
	public static final int PERMISSION_CODE_TEXT_AUDIO = 106;
	public static final int PERMISSION_CODE_TEXT_AUDIO_CAMERA = 107;
	public static final int PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA = 108;
	public static final int PERMISSION_CODE_TEXT_FLASH_AUDIO = 109;
	public static final int PERMISSION_CODE_FLASH_AUDIO = 110;
	public static final int PERMISSION_CODE_PHONE_AUDIO = 111;

	/**
	 * Every denied permission is checked, a rationale for any one wins over a plain request, and
	 * GRANTED needs none denied. For example, with RECORD_AUDIO denied and its rationale flag
	 * true, the result is REQUEST_PERMISSION_RATIONALE even if READ_PHONE_STATE only needs a
	 * request. An unknown code gives an empty set and so GRANTED.
	 */
	public PermissionType checkPermission(Activity activity, int permissionType) {
		String[] permissions = getManifestPermission(permissionType);
		boolean showRationale = false;
		boolean request = false;
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

				// shouldShowRequestPermissionRationale is false both before the first request and
				// after the user chose not to be asked again, so both cases come back as
				// REQUEST_PERMISSION.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					showRationale = true;
					Log.d(TAG, "Show permission rationale!! " + permission);
				} else {
					request = true;
				}
			}
		}

		if (showRationale) {
			return PermissionType.REQUEST_PERMISSION_RATIONALE;
		}
		if (request) {
			return PermissionType.REQUEST_PERMISSION;
		}
		return PermissionType.GRANTED;
	}

	/**
	 * Returns true as soon as one permission of the set is granted, not all of them. The empty set
	 * of an unknown code returns false here, unlike checkPermission.
	 */
	public boolean checkSinglePermission(Context context, int permissionType) {
		String[] permissions = getManifestPermission(permissionType);
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}

		}
		return false;
	}

	/**
	 * A new array is built on each call. The FLASH sets include CAMERA, and TEXT_FLASH_AUDIO lists
	 * the same four permissions as TEXT_AUDIO_CAMERA.
	 */
	public String[] getManifestPermission(int permissionCode) {

		switch (permissionCode) {
			case PERMISSION_CODE_CONTACTS_FLOW_SELECT_PHONENUMBER:
				return new String[]{
						Manifest.permission.READ_CONTACTS
				};
			case PERMISSION_CODE_AUDIO:
				return new String[]{
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_TEXT_AUDIO:
				return new String[]{
						Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_TEXT_PHONE_AUDIO_CAMERA:
				return new String[]{
						Manifest.permission.CALL_PHONE,
						Manifest.permission.SEND_SMS,
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_TEXT_PHONE_AUDIO:
				return new String[]{
						Manifest.permission.CALL_PHONE,
						Manifest.permission.SEND_SMS,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_PHONE_AUDIO_CAMERA:
				return new String[]{
						Manifest.permission.CALL_PHONE,
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_TEXT_AUDIO_CAMERA:
				return new String[]{
						Manifest.permission.SEND_SMS,
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_TEXT_FLASH_AUDIO:
				return new String[]{
						Manifest.permission.SEND_SMS,
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
			case PERMISSION_CODE_FLASH_AUDIO:
				return new String[]{
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};

			case PERMISSION_CODE_PHONE_AUDIO:
				return new String[]{
						Manifest.permission.CALL_PHONE,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE
				};
		}
		return new String[0];
	}
}
