/*
 * Renders ticket bitmaps of a fixed 640 x 590 px size for the NAB print layout. The public
 * fahrausweis and fahrausweisStorno calls each choose between a day-ticket layout and a
 * single-ticket layout, based on whether the ticket's validity is a time ticket. They pass a
 * storno flag that adds a "Storno" line. Both layouts draw onto a white ARGB bitmap with one
 * Paint: the logo goes at the margin, then a y cursor walks down line by line, switching the Paint
 * between bold, normal and small text setups before each block. Five-ride strip variants return
 * null.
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
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

import java.text.NumberFormat;

/**
 * Spezieller Bitmap-Codierer für Drucke nach NAB-Vorgaben.
 */
public class BitMapCreatorNAB extends BitmapCreator {

  /**
   * Left and top margin in pixels; RAND_Y is also handed to the base class through getRandY for
   * the sample stamp.
   */
  private static final int RAND_X = 28;
  private static final int RAND_Y = 32;

  /**
   * Fixed x position of the price column, independent of any text width.
   */
  private static final float spalteRechts = 400f;

  /**
   * Feste Ausweis-Dimension (Hoehe in Pixeln).
   */
  private static final int pixelVer = 590;

  /**
   * Read once at class load from the base class, so it is 640 for every instance.
   */
  private static int pixelHor = getPixelHor();

  /**
   * The text sizes double as line heights: the y cursor below advances by these values, not by
   * measured font metrics.
   */
  float pixelsBoldText = 37f;    // Schrifthoehe in Pixeln fuer "Bold" Text.
  float pixelsNormalText = 28f;  // Schrifthoehe in Pixeln fuer "Normalen" Text.
  float pixelsSmallText = 18f;   // Schrifthoehe in Pixeln fuer Unterschriftenamen-Text.

  private final Typeface fontArt;

  Bitmap logo;

  /**
   * Currency format of the device's default locale, used for the price in both layouts.
   */
  private final NumberFormat currencyFormat;

  /**
   * The bold typeface goes into the inherited field so that druckeMusterStempel uses it too; logo
   * must not be null, since its height places the first text line.
   */
  public BitMapCreatorNAB(Typeface fontArt, Typeface fontArtBold, Bitmap logo) {
    this.fontArt = fontArt;
    this.fontArtBold = fontArtBold;
    this.logo = logo;

    currencyFormat = NumberFormat.getCurrencyInstance();
  }

  /**
   * Time tickets get the day-ticket layout with price level and signature field; all others get
   * the single-ticket layout with date and price.
   */
  @Override
  public Bitmap fahrausweis(FKDruck fkDruck) {
    if( fkDruck.getFahrkarte().getGueltig().isZeitkarte() ){
      return fahrausweisGanztag(fkDruck, false);
    }else{
      return fahrausweis(fkDruck, false);
    }
  }

  @Override
  public Bitmap fahrausweisStorno(FKDruck fkDruck) {
    if( fkDruck.getFahrkarte().getGueltig().isZeitkarte() ){
      return fahrausweisGanztag(fkDruck, true);
    }else{
      return fahrausweis(fkDruck, true);
    }
  }

  /**
   * Day-ticket layout. With a 100 px logo and no storno, the baselines fall at 197 (type), 225,
   * 253, 309 (price level), 365, 393, 449 (signature line), 477, 505, 533 (footer) and 561, inside
   * the 590 px height. Storno adds 42 px after the type but drops the three signature lines, so
   * its footer lands at 463.
   */
  private Bitmap fahrausweisGanztag(FKDruck fkDruck, boolean storno){
    String zeit = ESMFormat.esmDatumZeitNoSeconds(fkDruck.getZst());
    ESMFormat.esmDatumDe(fkDruck.getZst());

    Bitmap b = Bitmap.createBitmap(pixelHor, pixelVer, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint p = new Paint();
    p.setColor(Color.WHITE);
    c.drawRect(0, 0, pixelHor, pixelVer, p);

    // initPaint leaves alpha at 0; the later setColor(Color.BLACK) calls set a full ARGB value and
    // so make the text opaque again.
    initPaint(p);
    setzePaintFuerFettgedruckteZeile(p);

    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.BLACK);
    p.setStrokeWidth(0);
    setzePaintFuerNormaleZeile(p);

    c.drawColor(Color.WHITE);
    c.drawBitmap(logo, RAND_X, RAND_Y, null);

    // The first baseline sits one bold and one normal line below the logo: 32 + logo height + 37 +
    // 28, which is 197 for a 100 px logo.
    float y = RAND_Y + logo.getHeight() + pixelsBoldText + pixelsNormalText;
    p.setColor(Color.BLACK);

    setzePaintFuerFettgedruckteZeile(p);

    c.drawText(fkDruck.getFahrkarteArt(), RAND_X, y, p);
    if(storno) {
      // A gap of 1.5 lines (42 px) keeps the bold Storno line clear of the bold type line above
      // it.
      y = y + (pixelsNormalText *1.5f);
      c.drawText("Storno", RAND_X, y, p);
    }
    setzePaintFuerNormaleZeile(p);

    String fegedruckteZusatzbezeichnung = fkDruck.getFahrkarteZusatz();
    // The cursor advances even when there is no additional label, so the following lines keep
    // their places.
    y = y + pixelsNormalText;
    if( fegedruckteZusatzbezeichnung != null && ! fegedruckteZusatzbezeichnung.isEmpty() ) {
      c.drawText(fegedruckteZusatzbezeichnung, RAND_X, y, p);
    }

    y = y + pixelsNormalText;
    c.drawText(fkDruck.getGueltigkeit(), RAND_X, y, p);

    y = y + (2f * pixelsNormalText);

    setzePaintFuerNormaleZeile(p);
    c.drawText("Preisstufe: ", RAND_X, y, p);

    setzePaintFuerFettgedruckteZeile(p);
    String psBez = ganztagPreisstufenMatching(fkDruck.getPreisstufeBez());

    // The offset is measured while the bold setup is active, so the bold width of the label is
    // scaled by 0.76 to place the letter after the normal-weight label.
    c.drawText(psBez, RAND_X + p.measureText("Preisstufe: ") * 0.76f, y, p);

    // The price shares the price-level baseline, in the fixed right column.
    c.drawText(currencyFormat.format(fkDruck.getFahrkartePreis()), spalteRechts, y, p);

    y = y + (2f * pixelsNormalText);

    setzePaintFuerNormaleZeile(p);
    c.drawText("von: " + getVon(fkDruck), RAND_X, y, p);

    setzePaintFuerNormaleZeile(p);
    y = y + pixelsNormalText;
    c.drawText("nach: " + fkDruck.getTarifzoneTextNach(), RAND_X, y, p);

    if( ! storno ) {
      // Unterschriftsfeld nur auf nicht stornierten Fahrausweisen
      y = y + (2f * pixelsNormalText);
      setzePaintFuerNormaleZeile(p);
      c.drawText(
          "__________________________________",
          RAND_X,
          y,
          p);
      
      y = y + (pixelsNormalText *1.0f);
      setzePaintFuerUnterschrift(p);
      c.drawText(
          "(Vorname und Nachname in Druckbuchstaben)", RAND_X, y, p);
      
      y = y + pixelsNormalText;
      c.drawText("Nicht übertragbar", RAND_X, y, p);
    }

    // One line down, so that with a 100 px logo the footer below still fits into the 590 px.
    y = y + pixelsNormalText;

    setzePaintFuerNormaleZeile(p);

    int verkaeuferNr = fkDruck.getVerkaeuferNummer();
    // A seller number of 0 is left out together with its two trailing spaces; trim then removes
    // outer spaces, for example when the vehicle id is empty.
    String dieVerkaeuferNummer = verkaeuferNr != 0 ? ( verkaeuferNr + "  ") : "";
    String kopfZeile2 =
        (fkDruck.getLinie() + "  " + zeit + "  " + dieVerkaeuferNummer + fkDruck.getFahrzeugKennung())
        .trim();

    // Centred on 264 px rather than on the bitmap middle: 640 * 0.5 - 2 * 28 = 264, so a 200 px
    // wide line starts at x 164.
    c.drawText(
        kopfZeile2,
        pixelHor * 0.5f - RAND_X*2 - p.measureText(kopfZeile2) * 0.5f,
        y,
        p);

    // One normal line (28 px) below the footer line, without changing y.
    c.drawText(
        "Gültig gemäß PBefG",
        pixelHor * 0.5f - RAND_X*2 - p.measureText("Gültig gemäß PBefG") * 0.5f,
        y + pixelsNormalText,
        p);


    c.drawBitmap(b, 0, 0, p);

    b.setHasAlpha(true);
    return b;

  }

  /**
   * Single-ticket layout. With a 100 px logo, the baselines are 197 (type), 225 (additional
   * label), 281 (from), 309 (to), 365 (date and price), 421 (footer) and 477 (validity note);
   * storno moves everything after the type down by 42 px.
   */
  private Bitmap fahrausweis(FKDruck fkDruck, boolean storno) {
    String zeit = ESMFormat.esmDatumZeitNoSeconds(fkDruck.getZst());
    String datum = ESMFormat.esmDatumDe(fkDruck.getZst());

    Bitmap b = Bitmap.createBitmap(pixelHor, pixelVer, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint p = new Paint();
    p.setColor(Color.WHITE);
    c.drawRect(0, 0, pixelHor, pixelVer, p);

    initPaint(p);
    setzePaintFuerFettgedruckteZeile(p);

    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.BLACK);
    p.setStrokeWidth(0);
    setzePaintFuerNormaleZeile(p);

    c.drawColor(Color.WHITE);
    c.drawBitmap(logo, RAND_X, RAND_Y, null);

    float y = RAND_Y + logo.getHeight() + pixelsBoldText + pixelsNormalText;
    p.setColor(Color.BLACK);

    setzePaintFuerFettgedruckteZeile(p);

    c.drawText(fkDruck.getFahrkarteArt(), RAND_X, y, p);
    if(storno) {
      y = y + (pixelsNormalText *1.5f);
      c.drawText("Storno", RAND_X, y, p);
    }
    setzePaintFuerNormaleZeile(p);

    String fegedruckteZusatzbezeichnung = fkDruck.getFahrkarteZusatz();
    y = y + pixelsNormalText;
    if( fegedruckteZusatzbezeichnung != null && ! fegedruckteZusatzbezeichnung.isEmpty() ) {
      c.drawText(fegedruckteZusatzbezeichnung, RAND_X, y, p);
    }

    // The two steps here leave one empty line between the additional label and the from line.
    y = y + pixelsNormalText;
    setzePaintFuerNormaleZeile(p);
    y = y + pixelsNormalText;
    c.drawText("von: " + getVon(fkDruck), RAND_X, y, p);

    setzePaintFuerNormaleZeile(p);
    y = y + pixelsNormalText;
    c.drawText("nach: " + fkDruck.getTarifzoneTextNach(), RAND_X, y, p);

    y = y + (2f * pixelsNormalText);

    // Only the date is printed here; the time appears in the footer line.
    c.drawText(datum, RAND_X, y, p);

    c.drawText(currencyFormat.format(fkDruck.getFahrkartePreis()), spalteRechts, y, p);

    y = y + (2 * pixelsNormalText);

    int verkaeuferNr = fkDruck.getVerkaeuferNummer();
    String dieVerkaeuferNummer = verkaeuferNr != 0 ? ( verkaeuferNr + "  ") : "";
    String kopfZeile3 = (fkDruck.getLinie() + "  " + zeit + "  " + dieVerkaeuferNummer + fkDruck.getFahrzeugKennung()).trim();

    c.drawText(
        kopfZeile3,
        pixelHor * 0.5f - RAND_X*2 - p.measureText(kopfZeile3) * 0.5f,
        y,
        p);
    // Placed two normal lines below the footer, one line more than in the day-ticket layout.
    c.drawText(
        "Gültig gemäß PBefG",
        pixelHor * 0.5f - RAND_X*2 - p.measureText("Gültig gemäß PBefG") * 0.5f,
        y + pixelsNormalText + pixelsNormalText,
        p);


    c.drawBitmap(b, 0, 0, p);

    b.setHasAlpha(true);
    return b;

  }

  /**
   * Sets the drawing mode shared by both layouts: SRC transfer mode so drawn pixels replace the
   * destination, anti-aliased and dithered text, and a zero-saturation colour matrix that turns
   * any colour grey. It ends with the normal text setup.
   */
  private void initPaint(Paint p) {
    ColorMatrix matrix = new ColorMatrix();
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    p.setAlpha(0);
    p.setDither(true);
    p.setAntiAlias(true);
    p.setLinearText(true);
    p.setSubpixelText(true);
    // Graustufen-Darstellung
    matrix.setSaturation(0);
    p.setColorFilter(new ColorMatrixColorFilter(matrix));
    setzePaintFuerNormaleZeile(p);
  }

  /**
   * Bold lines use the bold typeface, narrowed horizontally to 90 %.
   */
  private void setzePaintFuerFettgedruckteZeile(Paint p) {
    p.setTextSize(pixelsBoldText);
    p.setTextScaleX(0.9f);
    p.setTypeface(fontArtBold);
  }

  private void setzePaintFuerNormaleZeile(Paint p) {
    p.setTextSize(pixelsNormalText);
    p.setTextScaleX(1.0f);
    p.setTypeface(fontArt);
  }

  /**
   * Small text for the hint under the signature line; resetting the horizontal scale undoes the
   * 0.9 from the bold setup.
   */
  private void setzePaintFuerUnterschrift(Paint p) {
    p.setTextSize(pixelsSmallText);
    p.setTextScaleX(1.0f);
    p.setTypeface(fontArt);
  }
  
  /**
   * Callers get null for five-ride strips and their storno variant, so the result must be checked.
   */
  @Override
  public Bitmap fahrausweisFuenfer(FKDruck fkDruck) {
    // Der Druck nach NAB-Spec sieht keinen 5er-Streifen vor.
    return null;
  }

  @Override
  public Bitmap fahrausweisFuenferStorno(FKDruck fkDruck) {
    return null;
  }

  @Override
  protected int getPixelVer() {
    return pixelVer;
  }

  /**
   * -1 marks the missing strip height; the base class reads it only when a bitmap's height differs
   * from getPixelVer.
   */
  @Override
  protected int getPixelVerPerFuenferTicket() {
    return -1; // Gibt es bei NAB nicht.
  }

  @Override
  protected int getRandY() {
    return RAND_Y;
  }

  /**
   * Liefert den effektiven "von Name" als String.
   *
   * @param fkDruck Fahrkartendaten.
   * @return "von Name", gekuerzt auf 32 Zeichen.
   */
  private String getVon(FKDruck fkDruck) {
    // Zeitkarte? Nutze die Namen der Tarifzonen, sonst Haltepunkt-Namen.
    String tpNameVon = fkDruck.getHaltepunktBezeichnungVon();
    // The chosen name must not be null, because its length is read before the cut to 32
    // characters.
    if (fkDruck.getFahrkarte().getGueltig().isZeitkarte())
      tpNameVon = fkDruck.getTarifzoneTextVon();
    // Finaler String, gekuerzt auf 32 Zeichen.
    tpNameVon = tpNameVon.length() > 32 ? tpNameVon.substring(0, 32) : tpNameVon;
    return (tpNameVon);
  }

  /**
   * Maps "1" to A, "2", "3" and "4" to B, and "5" to C; any other value is logged at level IMMER
   * and printed unchanged. A null input throws, since switching on a null String does.
   */
  private String ganztagPreisstufenMatching(String psDB){
    // Bildet die Preisstufen-Nummern auf die gedruckten Preisstufen-Buchstaben ab.
    String psDruck = psDB;
    switch(psDB){
      case "1" : psDruck = "A"; break;
      case "2" : psDruck = "B"; break;
      case "5" : psDruck = "C"; break;
      case "3" : psDruck = "B"; break;
      case "4" : psDruck = "B"; break;
      default:
        ESMProtokollEntry protE = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(),
                "Im NABUS-FK-Druck-Layout kein Preisstufen-Match gefunden für: "+psDB)
            .build();
        SyteriaFactory.getInstance().getProtokoll().write(protE);
    }
    return psDruck;
  }

}
