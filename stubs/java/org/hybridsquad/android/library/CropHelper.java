// Stand-in for the photo crop helper library's CropHelper: the gallery and camera round trip without
// the crop step. The picked image's Uri (the gallery's, or the file the camera wrote) goes to
// onPhotoCropped, or to onCompressed when CropParams.compress is set.
package org.hybridsquad.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class CropHelper {

	public static final int REQUEST_CAMERA = 128;
	public static final int REQUEST_PICK = 129;

	static final File CACHE_DIR = new File(Environment.getExternalStorageDirectory(), "crop_cache");

	public static Intent buildGalleryIntent(CropParams params) {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
	}

	public static Intent buildCameraIntent(CropParams params) {
		CACHE_DIR.mkdirs();
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
	}

	/** Handles REQUEST_PICK and REQUEST_CAMERA results; other request codes are left alone. */
	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK && requestCode != REQUEST_CAMERA) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			handler.onCancel();
			return;
		}
		CropParams params = handler.getCropParams();
		Uri uri = requestCode == REQUEST_PICK ? (data == null ? null : data.getData()) : params.uri;
		if (uri == null) {
			handler.onFailed("未取得图片");
		} else if (params.compress) {
			handler.onCompressed(uri);
		} else {
			handler.onPhotoCropped(uri);
		}
	}

	/** Deletes the camera's photos. */
	public static void clearCacheDir() {
		File[] files = CACHE_DIR.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
