/*
 * Renders a single fare ticket, or its Storno variant, as a grayscale-filtered ARGB bitmap with a
 * logo centred at the top. The public single-ticket methods pass a Storno flag to one private
 * layout routine; the five-ticket methods return null, and getPixelVerPerFuenferTicket returns -1.
 * The routine advances a vertical cursor xpos by font heights. It draws left-aligned rows at
 * RAND_X, the price in a right column, and two rows centred about a point left of the middle.
 */
package de.syteria.androidutils.printer.backend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.FKDruck;

import java.text.NumberFormat;

public class BitmapCreatorVLP extends BitmapCreator
{
  private final Typeface  fontArt;

  float                   pixcelsBoldText   = 37;
  float                   pixcelsNormalText = 28;

  private final NumberFormat currencyFormat;

  /**
   * Static, so it is read once when the class is initialized and shared by every instance.
   */
  private static int      pixelHor          = getPixelHor();

  private static final int  RAND_X          = 28;
  private static final int  RAND_Y          = 32;
  private static final int  pixelVer        = 480;

  private static final float spalteRechts    = 430;

  /**
   * Drawn at its own pixel size; its height pushes every text row down.
   */
  Bitmap logo;

  public BitmapCreatorVLP(Typeface aFontArt, Typeface aFontArtBold, Bitmap aLogo)
  {
    fontArt = aFontArt;
    fontArtBold = aFontArtBold;
    logo = aLogo;
    currencyFormat = NumberFormat.getCurrencyInstance();
  }


  @Override
  protected int getPixelVerPerFuenferTicket()
  {
    return -1;
  }

  @Override
  protected int getPixelVer()
  {
    return pixelVer;
  }

  @Override
  protected int getRandY()
  {
    return RAND_Y;
  }

  @Override
  public Bitmap fahrausweis(FKDruck aFKdruck)
  {
    return fahrausweis(aFKdruck,false);
  }

  @Override
  public Bitmap fahrausweisStorno(FKDruck aFKdruck)
  {
    return fahrausweis(aFKdruck,true);
  }

  @Override
  public Bitmap fahrausweisFuenfer(FKDruck aFKdruck)
  {
    // Tritt bei diesem Gerät nicht vor.
    return null;
  }

  @Override
  public Bitmap fahrausweisFuenferStorno(FKDruck aFKdruck)
  {
    // Tritt bei diesem Gerät nicht vor.
    return null;
  }

  private Bitmap fahrausweis(FKDruck eFKdruck, boolean aStorno)
  {
    Bitmap    bitmap;
    String zstText = ESMFormat.esmDatumZeitNoSeconds(eFKdruck.getZst());
    String zstDatum = ESMFormat.esmDatumDe(eFKdruck.getZst());
    Canvas canvas;
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);

    // Create Bitmap
    bitmap = Bitmap.createBitmap(pixelHor, pixelVer, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);

    // Filled before initPaint sets alpha 0, so this white paint is still opaque.
    canvas.drawRect(0, 0, pixelHor, pixelVer, paint);

    initPaint(paint);
    setzePaintFuerErsteZeile(paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.BLACK); // Text Color

    paint.setStrokeWidth(0); // default

    // vertikale Startposition (oberer Rand)
    float xpos = RAND_Y;
    // Zeile 1
    setzePaintFuerNormaleZeile(paint);
    // Repaints the whole canvas white; drawColor does not depend on the paint settings.
    canvas.drawColor(Color.WHITE);


    // Centred horizontally at x = (pixelHor − logo width) / 2. It is drawn without a paint, so the
    // grayscale filter from initPaint does not apply to the logo.
    canvas.drawBitmap(logo, (pixelHor - logo.getWidth()) / 2.0f, RAND_Y, null);

    paint.setColor(Color.BLACK); // Text Color

    // First text baseline = 32 + logo height + 37 + 28; for example, a 100-pixel logo puts it at
    // 197.
    xpos +=  logo.getHeight() + pixcelsBoldText+pixcelsNormalText;

    setzePaintFuerErsteZeile(paint);

    String fahrkarteArt = eFKdruck.getFahrkarteArt();
    if(aStorno)
      fahrkarteArt += " - Storno";
    canvas.drawText(fahrkarteArt, RAND_X,  xpos, paint);
    // Zeile 2

    setzePaintFuerNormaleZeile(paint);
    String fahrkarteZusatz = eFKdruck.getFahrkarteZusatz();
    xpos += pixcelsNormalText;
    if(fahrkarteZusatz != null && !fahrkarteZusatz.isEmpty())
      canvas.drawText(fahrkarteZusatz, RAND_X, xpos, paint);

    // Zeile 3
    xpos += pixcelsNormalText;
    setzePaintFuerNormaleZeile(paint);
    xpos += pixcelsNormalText;
    canvas.drawText("von: " + getVon(eFKdruck), RAND_X, xpos, paint);
    // Zeile 4
    setzePaintFuerNormaleZeile(paint);
    xpos += pixcelsNormalText;
    // Unlike the start point, the destination text is printed without being shortened.
    canvas.drawText("nach: " + eFKdruck.getTarifzoneTextNach(), RAND_X, xpos, paint);

    // Zeile 5
    xpos += pixcelsNormalText+pixcelsNormalText;
    canvas.drawText(zstDatum, RAND_X, xpos,paint);
    String ppreis = currencyFormat.format(eFKdruck.getFahrkartePreis());
    canvas.drawText(ppreis, spalteRechts, xpos,paint);

    // Zeile 6
    xpos +=pixcelsNormalText+pixcelsNormalText;
    String ZeileSechs;
    int userID = eFKdruck.getVerkaeuferNummer();
    // A seller number of 0 counts as absent and is left out, so no "0" is printed.
    if(userID!=0)
      ZeileSechs=userID + "  ";
    else
      ZeileSechs="";
    // trim drops blanks at both ends, for example when the vehicle id is empty, so the centring
    // below measures only visible text.
    ZeileSechs=(eFKdruck.getLinie() + "  " +zstText + "  " +ZeileSechs+eFKdruck.getFahrzeugKennung()).trim();

    // Centres the row about pixelHor / 2 − 56. measureText uses the same paint as drawText, so the
    // measured width matches what is drawn. For example, with a width of 576 and a 200-pixel text,
    // x = 288 − 56 − 100 = 132.
    canvas.drawText(ZeileSechs, pixelHor*.5f-56 -  paint.measureText(ZeileSechs)*.5f, xpos, paint);

    //Zeile 7
    xpos +=pixcelsNormalText+pixcelsNormalText;
    ZeileSechs="Gültig gemäß PBefG";
    canvas.drawText(ZeileSechs, pixelHor*.5f-56 -  paint.measureText(ZeileSechs)*.5f, xpos, paint);


    canvas.drawBitmap(bitmap, 0, 0, paint);

    bitmap.setHasAlpha(true);
    return bitmap;
  }

  private void initPaint(Paint paint)
  {
    ColorMatrix colorMatrix;
    colorMatrix = new ColorMatrix();
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    paint.setAlpha(0);
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setLinearText(true);
    paint.setSubpixelText(true);
    // Saturation 0 is grayscale, 1 is fully color!
    colorMatrix.setSaturation(0f);
    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    setzePaintFuerNormaleZeile(paint);
  }

  private void setzePaintFuerErsteZeile (Paint aPaint)
  {
    aPaint.setTextSize(pixcelsBoldText);
    aPaint.setTextScaleX(0.9f);
    aPaint.setTypeface(fontArtBold);
  }
  private void setzePaintFuerNormaleZeile (Paint aPaint)
  {
    aPaint.setTextSize(pixcelsNormalText);
    aPaint.setTextScaleX(1f);
    aPaint.setTypeface(fontArt);
  }

  /**
   * Uses the stop name, or the tariff zone text when the ticket is a Zeitkarte, and keeps only its
   * first 32 characters.
   */
  private String getVon(FKDruck aDruck){
    String ret = aDruck.getHaltepunktBezeichnungVon();

    if (aDruck.getFahrkarte().getGueltig().isZeitkarte())
    {
      ret = aDruck.getTarifzoneTextVon();
   }

    if (ret.length() > 32)
      return ret.substring(0, 32);
    else
      return ret;
  }
}
