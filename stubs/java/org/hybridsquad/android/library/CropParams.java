// Stand-in for the photo crop helper library's CropParams.
package org.hybridsquad.android.library;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class CropParams {

	/** Where the camera writes its photo. */
	public Uri uri;
	/** Cropping is asked for; this stand-in does not crop, it hands on the picked image as it is. */
	public boolean enable;
	/** The result goes to onCompressed instead of onPhotoCropped. */
	public boolean compress;

	public CropParams(Context context) {
		uri = Uri.fromFile(new File(CropHelper.CACHE_DIR, "photo_" + System.currentTimeMillis() + ".jpg"));
	}
}
