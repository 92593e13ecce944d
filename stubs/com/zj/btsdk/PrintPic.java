/*
 * Stand-in for the Bluetooth printer SDK's picture class (not served by any registry): a white canvas
 * of the given width to draw a ticket on with a black pen.
 */
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrintPic {
	private Canvas canvas;
	private Paint paint;

	public void initCanvas(int w) {
		canvas = new Canvas(Bitmap.createBitmap(w, w * 2, Bitmap.Config.ARGB_8888));
		canvas.drawColor(Color.WHITE);
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
	}
}
