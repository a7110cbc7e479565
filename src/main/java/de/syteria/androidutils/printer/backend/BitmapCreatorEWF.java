/*
 * Renders printable ticket receipts as bitmaps from an FKDruck record: a single ticket on a
 * pixelHor by pixelVer canvas, or a five-ticket strip on a fixed 640 by 1320 canvas in which each
 * ticket shows one fifth of the price. The public entry points only choose between the two private
 * drawing routines and set the cancellation flag. Both routines fill the canvas white, prepare one
 * Paint with initPaint, then move a running y position (zeilePos) down the page, switching between
 * the bold and normal text settings. The five-ticket routine also records the height of one ticket
 * in a static field that getPixelVerPerFuenferTicket reports, so that value stays 0 until a
 * five-ticket strip has been drawn at least once in the process.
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
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.vbhelper.ByRefString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class BitmapCreatorEWF extends BitmapCreator
{
    // rand in pixel
    private final static int RAND_X = 12;
    private final static int RAND_Y = 32;
    private static int pixelHor = getPixelHor();
    private static final int pixelVer = 375;

    private final static float spalteRechts = 430;

    // extra größen für die pixelausdrucke mit 5er karten
    private static final int pixelHor5er = 640;
    private static final int pixelVer5er = 1320;
    private static final float spalteRechts5er = 396;
    /**
     * Shared by all instances and written only once, by the first five-ticket render; with the
     * sizes below the first pass stores 274 - 32 = 242.
     */
    private static int pixelVerPerFuenferTicket = 0;

    /**
     * Text sizes in pixels; y positions are derived from these sums, so changing one shifts every
     * line below it.
     */
    float pixcelsBigBoldText = 45;
    float pixcelsBoldText = 37;
    float pixcelsNormalText = 19;
    float pixcelsgueltigkeit = 24;


    /**
     * Currency format of the default locale, used for both the full price and the one-fifth price.
     */
    private final NumberFormat currencyFormat;

    private final Typeface fontArt;

    public BitmapCreatorEWF(Typeface aFontArt, Typeface aFontArtBold)
    {
        fontArt = aFontArt;
        fontArtBold = aFontArtBold;

        currencyFormat = NumberFormat.getCurrencyInstance();
    }

    @Override
    protected int getPixelVerPerFuenferTicket() { return pixelVerPerFuenferTicket; }

    @Override
    protected int getPixelVer() { return pixelVer; }

    @Override
    protected int getRandY() { return RAND_Y; }

    @Override
    public Bitmap fahrausweis(FKDruck aDruck)
    {
        return fahrausweis(aDruck, false);
    }

    @Override
    public Bitmap fahrausweisStorno(FKDruck aDruck)
    {
        return fahrausweis(aDruck, true);
    }

    @Override
    public Bitmap fahrausweisFuenfer(FKDruck aDruck)
    {
        return fahrausweisFuenfer(aDruck, false);
    }

    @Override
    public Bitmap fahrausweisFuenferStorno(FKDruck aDruck)
    {
        return fahrausweisFuenfer(aDruck, true);
    }

    // fünf Fahrscheine untereinander, jeweils mit einem Fünftel des Preises
    private Bitmap fahrausweisFuenfer(FKDruck aDruck, boolean aStorno)
    {
        // The time is taken once before the loop, so all five tickets show the record's time
        // from aDruck.getZst().
        String zeitstempelString = ESMFormat.esmDatumZeitNoSeconds(aDruck.getZst());

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        // The canvas height is fixed, so all five tickets must fit: the stack starts at 77 and
        // each ticket advances zeilePos by 197, ending at 1062.
        Bitmap b1 = Bitmap.createBitmap(pixelHor5er, pixelVer5er, Bitmap.Config.ARGB_8888);

        initPaint(paint);
        paint.setColor(Color.WHITE);
        Canvas canvas = new Canvas(b1);

        canvas.drawRect(0, 0, pixelHor5er, pixelVer5er, paint);
        paint.setStyle(Paint.Style.FILL); // Style einstellen
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);
        // Each text line is drawn at zeilePos plus its own size, so zeilePos marks the top of the
        // line rather than its baseline.
        float zeilePos = RAND_Y + pixcelsBigBoldText;

        BigDecimal fuenfer = BigDecimal.valueOf(aDruck.getFahrkartePreis());
        // The price divided by five is computed exactly; division by five always terminates,
        // so for example 2.7 gives 0.54.
        double fuenferDouble = fuenfer.divide(BigDecimal.valueOf(5)).doubleValue();

        for ( int x=0; x<5; x++ )
        {
            // 1. Zeile frei und geldbetrag/ticketart
            setzePaintFuerErsteZeile(paint);
            // weiter dran für die zweite zeile
            zeilePos += (pixcelsNormalText );

            String art = aDruck.getFahrkarteArt();
            if ( aStorno ) { art += " - Storno"; }
            canvas.drawText(art, RAND_X, zeilePos + pixcelsBigBoldText, paint);
            paint.setTextSize(pixcelsBoldText);
            canvas.drawText(currencyFormat.format(fuenferDouble), spalteRechts5er, zeilePos + pixcelsBoldText, paint);
            zeilePos += pixcelsBigBoldText;

            // zusatz und preisstufe
            paint.setTextSize(pixcelsNormalText);
            paint.setTypeface(fontArt);
            String zusatz = aDruck.getFahrkarteZusatz();
            if ((zusatz != null) && !zusatz.isEmpty()) {
               canvas.drawText(zusatz, RAND_X, zeilePos + pixcelsNormalText, paint);
            }
            paint.setTypeface(fontArtBold);
            paint.setTextSize(pixcelsNormalText);
            canvas.drawText(getPreisstufeBezeichnung(aDruck), spalteRechts5er, zeilePos + pixcelsNormalText, paint);
            zeilePos += pixcelsNormalText;


            // von und datum
            paint.setTextSize(pixcelsNormalText);
            paint.setTypeface(fontArt);
            String von = "von: " + getVon(aDruck);
            zeilePos += pixcelsBigBoldText;
            canvas.drawText(von, RAND_X, zeilePos + pixcelsNormalText, paint);

            paint.setTextSize(pixcelsNormalText);
            canvas.drawText(zeitstempelString, spalteRechts5er, zeilePos + pixcelsNormalText, paint);
            zeilePos += pixcelsNormalText;

            // zweite zeile
            String nach =  aDruck.getTarifzoneTextNach();

            paint.setTextSize(pixcelsNormalText);
            canvas.drawText("nach: " + nach, RAND_X, zeilePos + pixcelsNormalText, paint);

            // laufende nummer und fahrzeug
            String fahrzeug = aDruck.getLfdNr() + x + " " + aDruck.getGeraeteId().getFahrzeugBezeichnung();
            canvas.drawText(fahrzeug, spalteRechts5er, zeilePos + pixcelsNormalText, paint);
            zeilePos += pixcelsNormalText *2;

            // linie
            paint.setTypeface(fontArt);
            // Moves the separator 12 pixels below the last text line so it does not touch the
            // descenders.
            zeilePos += 12;
            canvas.drawLine(0, zeilePos, pixelHor5er, zeilePos, paint);
            paint.setStrokeWidth(1);

            // Measures only the first ticket, because the guard keeps the value after it becomes
            // non-zero.
            if ( pixelVerPerFuenferTicket == 0) // initalisiere pixel pro Ticket
            {
                pixelVerPerFuenferTicket = Math.round(zeilePos - (float) RAND_Y);
            }
        }
        canvas.drawBitmap(b1, 0, 0, paint);

        return b1;
    }


    /**
     * Lays out one ticket top to bottom; with RAND_Y 32 the baselines fall at 69 (ticket type), 88
     * and 107 (extra and special text), 144 (price level and price), 182 (validity), 206
     * (timestamp), 225 (line), 244 (from and running number), 263 (to and vehicle), and 300
     * (operator), all within the 375 pixel height.
     */
    private Bitmap fahrausweis(FKDruck aDruck, boolean aStorno)
    {
        String zeitstempelString = null;
        Bitmap b1;


        zeitstempelString = ESMFormat.esmDatumZeitNoSeconds(aDruck.getZst());

        b1 = Bitmap.createBitmap(pixelHor, pixelVer, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b1);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        // The background is filled before initPaint, while the Paint is still plain white, so the
        // SRC transfer mode and zero alpha set there do not affect this fill.
        canvas.drawRect(0, 0, pixelHor, pixelVer, paint);

        initPaint(paint);

        setzePaintFuerErsteZeile(paint);

        paint.setStyle(Paint.Style.FILL); // Style einstellen
        // setColor also sets alpha, which overrides the zero alpha from initPaint so the text is
        // opaque.
        paint.setColor(Color.BLACK);

        paint.setStrokeWidth(0);

        float zeilePos = RAND_Y + pixcelsBoldText;


        // font groesse
        setzePaintFuerErsteZeile(paint);

        // 1. Zeile - Fahrkarte
        String art = aDruck.getFahrkarteArt();
        if ( aStorno )
        {
            art += " - Storno";
        }
        canvas.drawText(art, RAND_X, zeilePos, paint);

        // 2. Zeile -  zusatz , sonderangebot
        setzePaintFuerNormaleZeile(paint);
        String zusatz = aDruck.getFahrkarteZusatz();

        zeilePos += pixcelsNormalText;
        if ((zusatz != null) && ( !zusatz.isEmpty() ) )
        {
            canvas.drawText(zusatz,RAND_X, zeilePos, paint);
        }

        String sonder = aDruck.getFahrkarteSonder();
        zeilePos += pixcelsNormalText;
        if ((sonder != null ) &&( !sonder.isEmpty() ))
        {
            canvas.drawText(sonder,RAND_X, zeilePos, paint);
        }

        // 3. Zeile - Preisstufe und Preis

        setzePaintFuerErsteZeile(paint);
        String preisstufeBez = getPreisstufeBezeichnung(aDruck);

        zeilePos += pixcelsBoldText;
        canvas.drawText(preisstufeBez, RAND_X,zeilePos, paint);

        // preisANZEIGE

        canvas.drawText(currencyFormat.format(aDruck.getFahrkartePreis()),spalteRechts,zeilePos,paint);


        zeilePos += pixcelsNormalText;
        String gueltig = aDruck.getGueltigkeit();
        // A cancelled ticket shows the word Storno in place of its validity text, in addition to
        // the suffix on the ticket type.
        if (aStorno)    // bei storno "Storno!" statt gueltigkeit
        {
            gueltig = "Storno!";
        }
        paint.setTextSize(pixcelsgueltigkeit);
        paint.setTypeface(fontArt);
        zeilePos += pixcelsNormalText;
        canvas.drawText(gueltig, RAND_X, zeilePos, paint);


        paint.setTextSize(pixcelsgueltigkeit);
        paint.setTypeface(fontArt);
        zeilePos += pixcelsgueltigkeit;
        canvas.drawText(zeitstempelString, spalteRechts,zeilePos,paint);

        paint.setTextSize(pixcelsNormalText);
        zeilePos += pixcelsNormalText;
        String linie = aDruck.getLinie();
        canvas.drawText(linie, spalteRechts, zeilePos, paint);


        String von;

        setzePaintFuerNormaleZeile(paint);

        zeilePos += pixcelsNormalText;
        von = "von: " + getVon(aDruck);
        canvas.drawText(von,RAND_X,zeilePos,paint);
        setzePaintFuerNormaleZeile(paint);
        canvas.drawText(String.valueOf(aDruck.getLfdNr()),spalteRechts,zeilePos,paint);

        setzePaintFuerNormaleZeile(paint);
        zeilePos += pixcelsNormalText;
        String nach =  aDruck.getTarifzoneTextNach();
        canvas.drawText("nach: " + nach, RAND_X, zeilePos, paint);
        canvas.drawText(aDruck.getFahrzeugKennung(), spalteRechts, zeilePos, paint);


        // Verkehrsunternehmen rechte seite
        setzePaintFuerErsteZeile(paint);
        zeilePos += pixcelsBoldText;

        // The holder starts out with the operator name from the device id; the text drawn is
        // whatever it holds after the lookup under PPC_FahrkarteVerbundBez for this record's
        // server.
        ByRefString vbezStr = new ByRefString(aDruck.getGeraeteId().getVerkehrsunternehmen());
        GlobalDefinition.getInstance().dbInitStringHolen(aDruck.getVdvServer(), InitKey.PPC_FahrkarteVerbundBez, vbezStr);
        canvas.drawText(vbezStr.getValue(),spalteRechts,zeilePos, paint);


        canvas.drawBitmap(b1, 0, 0, paint);

        return b1;
    }

    /**
     * Sets up a Paint that replaces destination pixels and strips colour through a zero-saturation
     * matrix, so everything drawn comes out in greyscale; it ends by applying the normal text
     * settings.
     */
    private void initPaint(Paint aPaint)
    {
        ColorMatrix cm = new ColorMatrix();
        aPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        aPaint.setAlpha(0);
        aPaint.setDither(true);
        aPaint.setAntiAlias(true);
        aPaint.setLinearText(true);
        aPaint.setSubpixelText(true);
        cm.setSaturation(0.0f);
        aPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        setzePaintFuerNormaleZeile(aPaint);
    }

    /**
     * Bold heading settings, narrowed horizontally to 90 percent so long ticket names fit before
     * the right column.
     */
    private void setzePaintFuerErsteZeile(Paint aPaint)
    {
        aPaint.setTextSize(pixcelsBoldText);
        aPaint.setTextScaleX(0.9f);
        aPaint.setTypeface(fontArtBold);
    }

    /**
     * Resets the size, the full text width and the regular typeface; callers run this before each
     * normal line because the bold settings would otherwise carry over.
     */
    private void setzePaintFuerNormaleZeile(Paint aPaint)
    {
        aPaint.setTextSize(pixcelsNormalText);
        aPaint.setTextScaleX(1.0f);
        aPaint.setTypeface(fontArt);
    }

    /**
     * Regular fare tickets print their price level after the word Preisstufe; any other product
     * prints the fixed AST surcharge label instead.
     */
    private String getPreisstufeBezeichnung(FKDruck aDruck)
    {
        String pst;
        if ( aDruck.getFahrkarte().isFahrkarte() )
        {
            pst = "Preisstufe " + aDruck.getPreisstufeBez();
        }
        else
        {
            pst = "AST-Zuschlag";
        }
        return pst;

    }
    /**
     * Uses the boarding stop name, except for time-based tickets, which show the origin zone text;
     * the result is cut to its first 32 characters so it stays within the left column.
     */
    private String getVon(FKDruck aDruck)
    {
        String von = aDruck.getHaltepunktBezeichnungVon();
        // ist zeitkarte, dann wird die zone als von verwendet
        if ( aDruck.getFahrkarte().getGueltig().isZeitkarte() )
        {
            von = aDruck.getTarifzoneTextVon();
        }
        // gibt es mehr als 32 zeicehn
        if ( von.length() > 32 )
        {
            von = von.substring(0,32);
        }
        return von;
    }
}
