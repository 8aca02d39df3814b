/*
 * Decodes a drawable resource and scales it to a width and height given in dp, returning null if
 * any step throws.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public final class BitmapHelper {
	
	public static Bitmap getBitmap(Context context, int resource_id, int dp_width, int dp_height) {
		try {
			Bitmap src = BitmapFactory.decodeResource(context.getResources(), resource_id);
			Matrix matrix = new Matrix();
			
			float width = MetricHelper.dipToPixel(context, dp_width);
			float height = MetricHelper.dipToPixel(context, dp_height);
			
			// The x and y factors are separate, so the aspect ratio is not kept: a 48x24 pixel
			// source aimed at 96x96 pixels scales by 2 and 4.
			matrix.postScale(width/src.getWidth(),height/src.getHeight());
			
			Bitmap bitmap = Bitmap.createBitmap(
					src, 0, 0, src.getWidth(), src.getHeight(), matrix,	false);
			
			// createBitmap may return the source itself, and in that case it must not be recycled.
			if (bitmap != src) src.recycle();
			
			return bitmap;
		} catch (Exception e) {
			Logger.error(e);
		}
		return null;
	}

}
