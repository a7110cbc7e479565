package de.syteria.androidutils.printer.backend;

import android.graphics.Bitmap;

/**
 * Hält die Pixel eines Ausschnitts eines Bitmaps.
 */
class WoosimPixelArray {

	private final int[] pixel;
	
	public WoosimPixelArray(int len) {
		pixel= new int[len];
	}

	public int getEinPixel(int n) {
		return pixel[n];
	}

	/**
	 * @return Anzahl der Pixel
	 */
	public int getLength() {
		return pixel.length;
	}


	/**
	 * Reads hoehe rows of width ARGB pixels. With len equal to width, only hoehe 1 fits the array.
	 */
	public void uebertrageBitmap(Bitmap sourceBitmap, int width, int hoehe, int left, int top) {
		sourceBitmap.getPixels(pixel, 0, width, left, top, width, hoehe);
	}

}
