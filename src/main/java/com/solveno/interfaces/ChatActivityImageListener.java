/*
 * Callback interface that hands a clicked chat image, as a Bitmap, to its implementer.
 */
package com.solveno.interfaces;

import android.graphics.Bitmap;

public interface ChatActivityImageListener {
	void onImImageClick(Bitmap image);
}
