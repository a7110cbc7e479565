/*
 * Shared base for printer-specific ticket renderers; it fixes the width at 640 px and leaves
 * ticket drawing, heights and the top margin to subclasses. druckeMusterStempel copies a finished
 * ticket bitmap and writes a sample stamp over it. The stamp's style depends on whether the bitmap
 * height equals the subclass's single-ticket height.
 */
package de.syteria.androidutils.printer.backend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import de.syteria.utils.esmobjects.FKDruck;

/**
 * Bitmap-Codierer, aufgeteilt in verschiedene Drucker-spezifische Klassen.
 * Daher ist `getPixel*` immer in type-spezifischen Klassen implementiert.
 */
public abstract class BitmapCreator {
  /**
   * Width shared by all subclasses, read through getPixelHor.
   */
  private static final int pixelHor = 640;

  protected Typeface fontArtBold;

  /**
   * Zeichnet "Muster" in die Ticket-Druckbitmap.
   * @param druckBitmap Bitmap des Ticket-Drucks.
   * @return Bitmap mit Musterzeichnung.
   */
  public Bitmap druckeMusterStempel(Bitmap druckBitmap){
    Bitmap muster = Bitmap.createBitmap(druckBitmap);
    Canvas c = new Canvas(muster);
    Paint p = new Paint();

    p.setTextSize(75);
    p.setColor(Color.BLACK);
    p.setTypeface(fontArtBold);
    p.setAlpha(255);
    p.setTextAlign(Paint.Align.LEFT);
    p.setAntiAlias(true);

    int pixelVer = getPixelVer();
    int pixelVerImDruck = druckBitmap.getHeight();
    int randY = getRandY();

    Path am = new Path();
    // A height equal to getPixelVer means a single ticket and gets one spaced horizontal stamp;
    // any other height is treated as a five-ride strip.
    if( pixelVerImDruck == pixelVer ) {
      // Centred on the width, then shifted 50 px left; the path ends at the right edge, x 640.
      float x = (getPixelHor() / 2) - p.measureText("M U S T E R") * 0.5f - 50;
      // With the NAB margin of 32 this baseline is 132.
      float y = randY + 100;
      am.moveTo(x, y);
      am.lineTo(640, y);
      c.drawTextOnPath("M U S T E R", am, 0, 0, p);
    } else {
      int pixelVerFuenferTicket = getPixelVerPerFuenferTicket();
      float y = randY + pixelVerFuenferTicket;

      int anzahl = 0;
      p.setTextAlign(Paint.Align.CENTER);
      p.setTextSize(75);

      am.moveTo(0, randY);
      am.lineTo(640, y);

      // Each pass draws a centred "Muster" along a diagonal, pushed 37.5 px down, then moves the
      // next diagonal down by 75 plus half the strip height.
      for (anzahl = 0; anzahl < 5; anzahl++) {
        c.drawTextOnPath("Muster", am, 0, 75 * 0.5f, p);
        am.reset();
        y = y + (75f + pixelVerFuenferTicket * 0.5f);
        am.moveTo(0, y - pixelVerFuenferTicket);
        am.lineTo(640, y);
      }
    }
    return muster;
  }

  protected static int getPixelHor() {
    return pixelHor;
  }

  public abstract Bitmap fahrausweis(FKDruck fkDruck);
  public abstract Bitmap fahrausweisFuenfer(FKDruck fkDruck);
  public abstract Bitmap fahrausweisStorno(FKDruck fkDruck);
  public abstract Bitmap fahrausweisFuenferStorno(FKDruck fkDruck);

  protected abstract int getPixelVer();
  protected abstract int getPixelVerPerFuenferTicket();
  protected abstract int getRandY();

}
