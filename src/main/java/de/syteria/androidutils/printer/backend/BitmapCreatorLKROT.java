/*
 * Renders the print image of a fare ticket onto an ARGB bitmap, either as a single ticket or as a
 * strip of five tickets, and each of these also as a cancellation (Storno) variant. The four
 * public methods pass a Storno flag to one of two private layout routines. Those routines read
 * every printed value from the FKDruck and place text in a left column at RAND_X and in a right
 * column. A vertical cursor xpos is advanced by the font pixel sizes, line by line. One Paint is
 * reconfigured between lines by the setzePaintFuer helpers and by direct setTextSize calls, so
 * each draw uses whatever size and typeface was set last.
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
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.vbhelper.ByRefString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class BitmapCreatorLKROT extends BitmapCreator
{

  private final Typeface  fontArt;
  private final Typeface  fontArtKursiv;

  /**
   * Text heights in pixels; the layout routines also add them to xpos as line advances, so
   * changing one shifts every line below it.
   */
  float                   pixcelsBigBoldText =45;
  float                   pixcelsBoldText    = 37;
  float                   pixcelsNormalText  = 19;
  float                   pixcelsgueltigkeit = 24;
  /**
   * Width of the single-ticket bitmap, taken from the base class when the instance is created.
   */
  private int             pixelHor           = getPixelHor();
  private final NumberFormat currencyFormat;
  /**
   * x positions of the right text column, for the single ticket and for the five-ticket strip.
   */
  private static final float spalteRechts    = 430;
  private static final float spalteRechts5er = 396;

  private static int      pixelVerPerFuenferTicket;

  private static final int  RAND_X         = 12;
  private static final int  RAND_Y         = 32;

  /**
   * Bitmap sizes: 375 pixels high for a single ticket, and 640 by 1320 for the strip of five.
   */
  private static final int pixelVer         =375;
  private static final int pixelHor5er      =640;
  private static final int pixelVer5er      =1320;

  public BitmapCreatorLKROT(Typeface aFontArt, Typeface aFontArtBold, Typeface aFontArtKursiv)
  {
    fontArt = aFontArt;
    fontArtBold = aFontArtBold;
    fontArtKursiv = aFontArtKursiv;
    // Uses the default locale at construction time.
    currencyFormat = NumberFormat.getCurrencyInstance();
  }


  @Override
  protected int getPixelVerPerFuenferTicket()
  {
    return pixelVerPerFuenferTicket;
  }

  @Override
  protected int getPixelVer() { return pixelVer;}

  @Override
  protected int getRandY(){ return RAND_Y;}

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
    return fahrausweisFuenfer(aFKdruck,false);
  }

  @Override
  public Bitmap fahrausweisFuenferStorno(FKDruck aFKdruck)
  {
    return fahrausweisFuenfer(aFKdruck,true);
  }

  /**
   * Draws five ticket blocks one under the other, each closed by a horizontal line; apart from the
   * loop index used with the running number, all five get the same values. The price shown on each
   * block is the total divided by five.
   */
  private Bitmap fahrausweisFuenfer(FKDruck eFKdruck, boolean aStorno)
  {
    Bitmap    bitmap;
    // The strip is stamped with the sale time getZst(), as the single ticket is.
    String zstText = ESMFormat.esmDatumZeitNoSeconds(eFKdruck.getZst());
    Canvas canvas;
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);

    // Create Bitmap
    bitmap = Bitmap.createBitmap(pixelHor5er, pixelVer5er, Bitmap.Config.ARGB_8888);
    initPaint(paint);
    // initPaint has set alpha 0 and the SRC transfer mode, so the colour is set again to make the
    // background opaque white; with alpha 0 the rectangle would write transparent pixels.
    paint.setColor(Color.WHITE); // Hintergrund
    canvas = new Canvas(bitmap);
    canvas.drawRect(0, 0, pixelHor5er, pixelVer5er, paint);


    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.BLACK); // Text Color

    paint.setStrokeWidth(0); // default

    // vertikale Startposition
    float xpos = pixcelsBigBoldText+RAND_Y;

    // Preis je Einzelfahrt
    double dPreis = eFKdruck.getFahrkartePreis();
    BigDecimal bdPreis = BigDecimal.valueOf(dPreis);
    // Dividing by five always ends in a finite decimal, so the unscaled BigDecimal divide cannot
    // throw here; for example 9.0 / 5.0 gives 1.8.
    bdPreis = bdPreis.divide(BigDecimal.valueOf(5.0));
    dPreis=bdPreis.doubleValue();



    for (int i=0;i<5;i++) {
      // Zeile 1
      setzePaintFuerErsteZeile(paint);

      xpos += pixcelsNormalText;

      String fahrkarteArt = eFKdruck.getFahrkarteArt();
      if(aStorno)
        fahrkarteArt += " - Storno";
      // In this layout text is drawn one font height below xpos, so the first block's title
      // baseline is 96 + 45 = 141.
      canvas.drawText(fahrkarteArt, RAND_X, xpos+pixcelsBigBoldText, paint);

      paint.setTextSize(pixcelsBoldText);

      canvas.drawText(currencyFormat.format(dPreis),spalteRechts5er, xpos+pixcelsBoldText, paint);

      // Zeile 2
      xpos += pixcelsBigBoldText;

      paint.setTextSize(pixcelsNormalText);
      paint.setTypeface(fontArt);
      String fahrkarteZusatz = eFKdruck.getFahrkarteZusatz();
      // An absent or empty Zusatz is skipped.
      if(fahrkarteZusatz != null && !fahrkarteZusatz.isEmpty())
        canvas.drawText(fahrkarteZusatz, RAND_X, xpos+pixcelsNormalText, paint);

      paint.setTypeface(fontArtBold);
      paint.setTextSize(pixcelsNormalText);
      canvas.drawText(getPreisstufeBezeichnung(eFKdruck), spalteRechts5er, xpos+pixcelsNormalText, paint);

      // Zeile 3
      xpos +=  pixcelsNormalText + pixcelsBigBoldText;
      paint.setTextSize(pixcelsNormalText);
      paint.setTypeface(fontArt);
      canvas.drawText("von: " + getVon(eFKdruck), RAND_X, xpos+pixcelsNormalText, paint);

      paint.setTextSize(pixcelsNormalText);
      canvas.drawText(zstText, spalteRechts5er, xpos+pixcelsNormalText, paint);

      // Zeile 4
      xpos +=  pixcelsNormalText;
      paint.setTextSize(pixcelsNormalText);
      canvas.drawText("nach: "+ getNach(eFKdruck), RAND_X, xpos+ pixcelsNormalText, paint);

      // i is combined with getLfdNr() before the space is appended, so with a numeric running
      // number the five blocks show it plus 0 to 4.
      canvas.drawText(eFKdruck.getLfdNr()+i + " "+ eFKdruck.getGeraeteId().getFahrzeugBezeichnung(), spalteRechts5er, xpos + pixcelsNormalText, paint);

      xpos +=  pixcelsNormalText + pixcelsNormalText +RAND_X;

      paint.setTypeface(fontArt);
      // The first separator is drawn with stroke width 0 (a hairline); the width of 1 set below
      // applies to the other four.
      canvas.drawLine(0, xpos, pixelHor5er, xpos, paint);

      paint.setStrokeWidth(1);
    }
    canvas.drawBitmap(bitmap, 0, 0, paint);
    return bitmap;
  }

  /**
   * Lays out a single ticket in up to ten text rows; unlike the strip, every drawText uses xpos
   * itself as the baseline.
   */
  private Bitmap fahrausweis(FKDruck eFKdruck, boolean aStorno)
  {
    Bitmap    bitmap;
    String zstText = ESMFormat.esmDatumZeitNoSeconds(eFKdruck.getZst());
    Canvas canvas;
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);

    // Create Bitmap
    bitmap = Bitmap.createBitmap(pixelHor, pixelVer, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);

    // The background is filled before initPaint runs, so this white paint still has full alpha.
    canvas.drawRect(0, 0, pixelHor, pixelVer, paint);

    initPaint(paint);
    setzePaintFuerErsteZeile(paint);

    paint.setStyle(Paint.Style.FILL);
    // setColor also resets the alpha to opaque, which undoes the setAlpha(0) from initPaint.
    paint.setColor(Color.BLACK); // Text Color

    paint.setStrokeWidth(0); // default

    // vertikale Startposition
    float xpos = pixcelsBoldText+RAND_Y;
    // Zeile 1
    setzePaintFuerErsteZeile(paint);
    String fahrkarteArt = eFKdruck.getFahrkarteArt();
    if(aStorno)
      fahrkarteArt += " - Storno";
    canvas.drawText(fahrkarteArt, RAND_X, xpos, paint);

    // Zeile 2
    setzePaintFuerNormaleZeile(paint);
    String fahrkarteZusatz = eFKdruck.getFahrkarteZusatz();
    xpos += pixcelsNormalText;
    if(fahrkarteZusatz != null &&  !fahrkarteZusatz.isEmpty())
      canvas.drawText(fahrkarteZusatz, RAND_X, xpos, paint);

    // Zeile 3
    String fahrkarteSonder = eFKdruck.getFahrkarteSonder();
    xpos += pixcelsNormalText;
    if(fahrkarteSonder != null && !fahrkarteSonder.isEmpty())
      canvas.drawText(fahrkarteSonder, RAND_X, xpos, paint);

    // Zeile 4
    setzePaintFuerErsteZeile(paint);
    String preisstufeBezeichnung =getPreisstufeBezeichnung(eFKdruck);
    xpos += pixcelsBoldText;
    canvas.drawText(preisstufeBezeichnung, RAND_X, xpos, paint);
    canvas.drawText(currencyFormat.format(eFKdruck.getFahrkartePreis()), spalteRechts, xpos, paint);


    // Zeile 5
    xpos += pixcelsNormalText;
    String gueltigkeit = eFKdruck.getGueltigkeit();
    // A Storno replaces the validity text, and the check in row 6 uses this replaced text to drop
    // the signature hint.
    if (aStorno)
      gueltigkeit = "Storno!";
    paint.setTextSize(pixcelsgueltigkeit);
    paint.setTypeface(fontArt);
    xpos = xpos + pixcelsNormalText;

    canvas.drawText(gueltigkeit, RAND_X, xpos, paint);

    xpos += pixcelsNormalText;
    paint.setTextSize(pixcelsgueltigkeit);
    paint.setTypeface(fontArt);
    xpos = xpos + pixcelsgueltigkeit;
    canvas.drawText(zstText, spalteRechts, xpos, paint);

    // Zeile 6
    setzePaintFuerUnterschrift(paint);
    xpos += pixcelsNormalText;
    // The signature hint is printed only when the validity type is not UNDEFINIERT and the ticket
    // is not a Storno.
    if(!eFKdruck.getFahrkarte().getGueltig().equals(Fahrkarte.FahrkarteGueltigkeit.UNDEFINIERT)) // es muss ein Unterschriftenhinweis gedruckt werden
    {
      if(!gueltigkeit.equals("Storno!"))
        canvas.drawText("Karte ist nur mit Vor-und Zuname gültig", RAND_X, xpos, paint);
    }

    setzePaintFuerNormaleZeile(paint);
    canvas.drawText(eFKdruck.getLinie(), spalteRechts, xpos, paint);

    // Zeile 7
    setzePaintFuerNormaleZeile(paint);
    xpos += pixcelsNormalText;

    canvas.drawText("von: " + getVon(eFKdruck), RAND_X, xpos, paint);

    setzePaintFuerNormaleZeile(paint);
    canvas.drawText(String.valueOf(eFKdruck.getLfdNr()), spalteRechts, xpos, paint);

    // Zeile 8
    setzePaintFuerNormaleZeile(paint);
    xpos += pixcelsNormalText;

    canvas.drawText("nach: " + getNach(eFKdruck), RAND_X, xpos, paint);

    canvas.drawText(eFKdruck.getFahrzeugKennung(), spalteRechts, xpos, paint);

    // Zeile 9-10
    if (!eFKdruck.getPreisWegText().isEmpty())
    {
      // über und gültig in den Zonen eintragen
      setzePaintFuerNormaleZeile(paint);
      xpos += pixcelsNormalText;
      canvas.drawText("über: " + eFKdruck.getPreisWegText(), RAND_X, xpos, paint);

      xpos += pixcelsNormalText;
      canvas.drawText("Gültig in den Zonen: " + eFKdruck.getPreisWegZonen(), RAND_X, xpos, paint);

      // 2 Zeilen höher geht es für das Verkehrsunternehmen weiter (Ohne offset für zweizeiligkeit)
      xpos -= pixcelsNormalText + pixcelsNormalText;
    }

    // Verkehrsunternehmen bzw. Verbundbezeichnung
    setzePaintFuerErsteZeile(paint);
    xpos += pixcelsBoldText;
    // The ByRefString starts out holding the company name and is passed to dbInitStringHolen by
    // reference; whatever value it holds afterwards is printed.
    ByRefString VBezeichnung = new ByRefString(eFKdruck.getGeraeteId().getVerkehrsunternehmen());
    GlobalDefinition.getInstance().dbInitStringHolen(eFKdruck.getVdvServer(), InitKey.PPC_FahrkarteVerbundBez,
        VBezeichnung);
    canvas.drawText(VBezeichnung.getValue(), spalteRechts, xpos, paint);


    canvas.drawBitmap(bitmap, 0, 0, paint);
    return bitmap;
  }

  /**
   * Sets up anti-aliased grayscale drawing. The colour matrix with saturation 0 turns any colour
   * into gray, and SRC mode writes the paint's pixels directly without blending them with what is
   * below. It ends by selecting the normal-line font.
   */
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

  /**
   * Bold header font at 37 pixels, squeezed horizontally to 90 %.
   */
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
   * Liefert die Preisstufen-Bezeichnung einer Fahrkarte bzw. "AST-Zuschlag".
   * 
   * @param aDruck
   *          Druck-Objekt, das die zu druckenden Daten enthält
   * @return die Bezeichnung
   */
  private String getPreisstufeBezeichnung(FKDruck aDruck)
  {
    if (aDruck.getFahrkarte().isFahrkarte())
      return "Preisstufe " + aDruck.getPreisstufeBez();
    else
      return "AST-Zuschlag";
  }

  /**
   * Builds "<zone text> (<zone>)" and caps it at 32 characters by shortening only the text. For
   * example, a 30-character text with " (123)" (6 characters) gives 36, so the text is cut to its
   * first 26 characters.
   */
  private String getVon(FKDruck aDruck)
  {
    // Text auf 32 Zeichen kürzen, die Tarifzone bleibt vollständig
    String von = aDruck.getTarifzoneTextVon();
    String tz = " (" + aDruck.getTZvonTarifzone() + ")";

    if (von.length() + tz.length() > 32)
      return von.substring(0, 32 - tz.length()) + tz;

    return von + tz;
  }

  /**
   * Same 32-character rule as getVon, applied to the destination.
   */
  private String getNach(FKDruck aDruck)
  {
    // Text auf 32 Zeichen kürzen, die Tarifzone bleibt vollständig
    String von = aDruck.getTarifzoneTextNach();
    String tz = " (" + aDruck.getTZnachTarifzone() + ")";

    if (von.length() + tz.length() > 32)
      return von.substring(0, 32 - tz.length()) + tz;

    return von + tz;

  }

  /**
   * Italic font at normal size, used for the signature hint.
   */
  private void setzePaintFuerUnterschrift (Paint aPaint)
  {
    aPaint.setTextSize(pixcelsNormalText);
    aPaint.setTextScaleX(1f);
    aPaint.setTypeface(fontArtKursiv);
  }
}
