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
import java.util.Calendar;

/*
	die Tickets für das VVR bauen und im Postdruck drucken
*/

public class BitmapCreatorVVR extends BitmapCreator {

	private final NumberFormat currencyFormat;
	private final Typeface fontNormal;


	/**
	 * The currency format uses the device's default locale, so the price symbol and decimal
	 * separator follow that locale.
	 */
	public BitmapCreatorVVR(Typeface fontNormal, Typeface fontArtBold) {
		super();
		this.fontNormal= fontNormal;
		this.fontArtBold= fontArtBold;

        currencyFormat = NumberFormat.getCurrencyInstance();
	}

	private final static float MARGIN_Y= 32f;	// freie Pixel am Rand oben und unten
	private final static float MARGIN_X= 28f;	// freie Pixel am Rande links/rechts

	/**
	 * Height of a single-trip ticket. Day tickets use PIXEL_Y_TAG and are 75 px shorter.
	 */
	private final static int PIXEL_Y_NORMAL= 600;
	private final static int PIXEL_Y_TAG= 525;	// nur Tagesticket
	/**
	 * This must stay declared above CENTER_X. Static fields initialise in textual order, and
	 * CENTER_X would read 0 here if it came first.
	 */
	private static int pixelHor= getPixelHor();

	@Override
	protected int getRandY(){
		return Math.round(MARGIN_Y);
	}

	@Override
	protected int getPixelVer(){
		// Reports the single-trip height, even though day tickets are drawn only 525 px high.
		return PIXEL_Y_NORMAL;
	}

	/**
	 * Liefert die Höhe eines Fünfer-Tickets.
	 *
	 * @return immer -1, Fünfer-Tickets gibt es hier nicht
	 */
	@Override
	protected int getPixelVerPerFuenferTicket(){
		return -1;
	}

    /**
     * Erzeugt eine Bitmap abhängig von Zeitkarte/Einzelticket.
     * @param druck Die Daten des Druckauftrags.
     * @return Das Bitmap.
     */
    @Override
    public Bitmap fahrausweis(FKDruck druck) {
        Bitmap bitmap;

        // Time tickets (Zeitkarte) get the day-ticket layout and all others the single-trip
        // layout. The storno variant below branches the same way.
        if (druck.getFahrkarte().getGueltig().isZeitkarte()) {
            bitmap= fahrausweisGanztag(druck, false);

        } else {
            bitmap= fahrausweis(druck, false);
        }

        return bitmap;
    }


	/**
	 * Erzeugt einen Druckauftrag für einen Stornobeleg.
	 *
	 * @param druck Die Daten des Druckauftrags.
	 * @return Das Bitmap.
	 */
	@Override
	public Bitmap fahrausweisStorno(FKDruck druck) {
		Bitmap bitmap;

		if (druck.getFahrkarte().getGueltig().isZeitkarte()) {
			bitmap= fahrausweisGanztag(druck, true);

		} else {
			bitmap= fahrausweis(druck, true);
		}

		return bitmap;
	}

    /**
     * Druck für Tagesticket ("Ganztag-Fahrausweis").
     *
     * @param druck Die Daten des Druckauftrags.
     * @param storno Ob es sich um einen Stornobeleg handelt.
     * @return Das Bitmap.
     */
    private Bitmap fahrausweisGanztag(FKDruck druck, boolean storno) {
        final Calendar zst= druck.getZst();
        final String zstDatum= ESMFormat.esmDatumDe(zst);
        final String zstDatumZeit= ESMFormat.esmDatumZeitNoSeconds(zst);
        final Bitmap bitmap;
        final float x0= MARGIN_X;
        float y= MARGIN_Y;
        float x2;
        final Paint paint= new Paint();

        bitmap= Bitmap.createBitmap(pixelHor, PIXEL_Y_TAG, android.graphics.Bitmap.Config.ARGB_8888);

        final Canvas canvas= new Canvas(bitmap);

        // Grund des Zettels ist eine Rechteck komplett in weiß
        paint.setColor(Color.WHITE);
        // This is drawn before initPaint, with the paint's default blending, so the transparent
        // ARGB bitmap gets an opaque white ground. A transparent pixel is 0x00000000, which a
        // low-byte threshold reads as black.
        canvas.drawRect(0, 0, pixelHor, PIXEL_Y_TAG, paint);

        // defaults setzen
        initPaint(paint);

        // Centred lines start 43 % of their measured width left of CENTER_X. For example, a 200 px
        // wide text starts 86 px left of it.
        canvas.drawText("VVR/vvr-bus.de", CENTER_X - (paint.measureText("VVR/vvr-bus.de") * 0.43f), y, paint);

        // Baseline steps: 37 px is one bold line (pixelBoldText) and 74 px is two. The storno line
        // adds one step only when present.
        y+= pixelBoldText * 1.5f;
        setPaintToBold(paint, 1.0f);
        final String artDerFahrkarte= druck.getFahrkarteArt();
        x2= CENTER_X - (paint.measureText(artDerFahrkarte) * 0.43f);
        canvas.drawText(artDerFahrkarte, x2, y, paint);

        if (storno) {
            y+= pixelBoldText;
            x2= CENTER_X - (paint.measureText("- Storno -") * 0.43f);
            canvas.drawText("- Storno -", x2, y, paint);
        }

        y+= 37f;
        setPaintToBold(paint, 0.8f);
        x2= CENTER_X - (paint.measureText("-Fahrkarte ist entwertet-") * 0.43f);
        canvas.drawText("-Fahrkarte ist entwertet-", x2, y, paint);

        // Text "Gültig am" und Wert in gleicher Zeile
        y+= 74f;
        canvas.drawText("Gültig am: ", x0, y, paint);
        x2= x0 + paint.measureText("Gültig am: ") + 5 ;

        setPaintToBold(paint, 1.5f);
        canvas.drawText(zstDatum, x2, y, paint);

        // Über die Breite mittig
        y+= 74f;
        setPaintToNormal(paint, 1.3f);
        // Only this line uses factor 0.5, so it is centred exactly on CENTER_X.
        x2= CENTER_X - (paint.measureText("VVR Gesamtnetz")  * 0.5f);
        canvas.drawText("VVR Gesamtnetz", x2, y, paint);

        // Minizeile
        y+= 74f;
        setPaintToTiny(paint);
        // Mini line: ticket PS, issue date and time, seller number and device id, joined by single
        // spaces.
        final String eigeneVnr= druck.getFahrkartePs() + " " + zstDatumZeit + " " + druck.getVerkaeuferNummer() + " " + druck.getGeraeteId();
        canvas.drawText(eigeneVnr, x0, y, paint);

        // Preis in derselben Zeile hinter der Minizeile
        x2= x0 + paint.measureText(eigeneVnr) + 5;
        setPaintToNormal(paint, 1.0f);
        canvas.drawText("Preis: ", x2, y, paint);
        x2+= paint.measureText("Preis: ") + 5;
        setPaintToBold(paint, 0.8f);
        canvas.drawText(currencyFormat.format(druck.getFahrkartePreis()), x2, y, paint);

        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.setHasAlpha(true);

        return bitmap;
    }

	/**
	 * Druck für Normalticket (Einzelfahrt).
	 *
	 * @param druck Die Daten des Druckauftrags.
	 * @param storno Ob es sich um einen Stornobeleg handelt.
	 * @return Das Bitmap.
	 */
	private Bitmap fahrausweis(FKDruck druck, boolean storno) {
		final String zstDatumZeit= ESMFormat.esmDatumZeitNoSeconds(druck.getZst());
		final Bitmap bitmap;
		final float x0= MARGIN_X;
		float x2;
        float y= MARGIN_Y;
		final Paint paint= new Paint();
		final int maxPixelVer= PIXEL_Y_NORMAL;

		bitmap= Bitmap.createBitmap(pixelHor, maxPixelVer, Bitmap.Config.ARGB_8888);

		final Canvas canvas= new Canvas(bitmap);

		// Grund des Zettels ist eine Rechteck komplett in weiß
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, pixelHor, maxPixelVer, paint);

		// defaults setzen
		initPaint(paint);

        canvas.drawText("VVR/vvr-bus.de", CENTER_X - (paint.measureText("VVR/vvr-bus.de") * 0.43f), y, paint);

        y+= pixelBoldText * 1.5f;
		setPaintToBold(paint, 1.1f);
		final String artDerFahrkarte= druck.getFahrkarteArt();
		x2= CENTER_X - (paint.measureText(artDerFahrkarte) * 0.43f);
        canvas.drawText(artDerFahrkarte, x2, y, paint);

		if (storno) {
			y+= pixelBoldText;
			x2= CENTER_X - (paint.measureText("- Storno -") * 0.43f);
			canvas.drawText("- Storno -", x2, y, paint);
		}

		y+= 37f;
		setPaintToBold(paint, 0.8f);
		x2= CENTER_X - (paint.measureText("-Fahrkarte ist entwertet-") * 0.43f);
		canvas.drawText("-Fahrkarte ist entwertet-", x2, y, paint);

		y+= 37f;
		setPaintToNormal(paint, 1.1f);
		// Storno receipts omit this line and its extra 74 px, so "gültig ab" moves up by two
		// lines.
		if (!storno) {
			canvas.drawText("*keine Fahrtunterbrechung*", CENTER_X - (paint.measureText("*keine Fahrtunterbrechung*") * 0.43f), y, paint);
			y+= 74f;
		}
		canvas.drawText("gültig ab:", x0, y, paint);
		x2= x0 + paint.measureText("gültig ab:") + 5;

		setPaintToBold(paint, 1.2f);
		canvas.drawText(zstDatumZeit, x2, y, paint);

		y+= 74f;
		setPaintToNormal(paint, 1.0f);
		canvas.drawText("von Startwabe:", x0, y, paint);
		y+= 37f;
		canvas.drawText(druck.getHaltepunktBezeichnungVon(), x0, y, paint);
		y+= 37f;
		canvas.drawText(druck.getTZvonTarifzone() + " " + druck.getTarifzoneTextVon(), x0, y, paint);
		y+= 37f;
		canvas.drawText("nach Zielwabe:", x0, y, paint);
		y+= 37f;
		setPaintToBold(paint, 1.0f);
		canvas.drawText(druck.getTZnachTarifzone() + " " + druck.getTarifzoneTextNach(), x0, y, paint);

		// und eigene VNR und GNR
		y+= 74f;
		setPaintToTiny(paint);
		final String eigeneVnr= druck.getFahrkartePs() + " " + zstDatumZeit + " " + druck.getVerkaeuferNummer() + " " + druck.getGeraeteId();
		canvas.drawText(eigeneVnr, x0, y, paint);

		// Preis in derselben Zeile hinter der Minizeile
		x2= x0 + paint.measureText(eigeneVnr) + 5;
		setPaintToNormal(paint, 1.0f);
		canvas.drawText("Preis: ", x2, y, paint);
		x2+= paint.measureText("Preis: ") + 5;
		setPaintToBold(paint, 0.8f);
		canvas.drawText(currencyFormat.format(druck.getFahrkartePreis()), x2, y, paint);

		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.setHasAlpha(true);

		return bitmap;
	}

    private void initPaint(Paint paint) {
        final ColorMatrix cmx= new ColorMatrix();

        cmx.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cmx));
        // SRC replaces destination pixels instead of blending them, and the zero-saturation filter
        // turns every drawn colour grey.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // setColor below also sets alpha, so the paint ends up opaque black. Moving setColor above
        // this line would leave the paint with alpha 0.
        paint.setAlpha(0);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);
        setPaintToNormal(paint, 1.0f);
    }

    /* Values measured in pixel. */
    private final static float pixelNormalText= 28;
    private final static float pixelBoldText= 37;
    private final static float pixelTinyText= 18;
    // Bezugspunkt für zentrierte Texte
    private final static float CENTER_X= (pixelHor * 0.5f) - (pixelNormalText * 2);

    /**
     * Bold text is squeezed to 90 % width. The size is factor × 37, so factor 1.5 gives 55.5 px.
     */
    private void setPaintToBold(Paint paint, float factor) {
        paint.setTextSize(factor * pixelBoldText);
        paint.setTextScaleX(0.9f);
        paint.setTypeface(fontArtBold);
    }

    private void setPaintToNormal(Paint paint, float factor) {
        paint.setTextSize(factor * pixelNormalText);
        paint.setTextScaleX(1.0f);
        paint.setTypeface(fontNormal);
    }

    private void setPaintToTiny(Paint paint) {
        paint.setTextSize(pixelTinyText);
        paint.setTextScaleX(1.0f);
        paint.setTypeface(fontNormal);
    }

    /**
     * Druck eines 5er-Tickets.
     *
     * @return immer null, Fünfer-Tickets gibt es hier nicht
     */
    @Override
    public Bitmap fahrausweisFuenfer(FKDruck druck)
    {
        return null;
    }


	/**
	 * Stornobeleg eines 5er-Tickets.
	 *
	 * @param druck Die Daten des Druckauftrags.
	 * @return immer null, Fünfer-Tickets gibt es hier nicht
	 */
	@Override
	public Bitmap fahrausweisFuenferStorno(FKDruck druck)
	{
		return null;
	}
}
