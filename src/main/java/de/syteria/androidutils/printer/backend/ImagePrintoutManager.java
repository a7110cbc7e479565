package de.syteria.androidutils.printer.backend;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import de.syteria.androidutils.printer.PrintResultListener;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Date;

/**
 * Druckt ein fertiges Bitmap streifenweise als Rastergrafik.
 * Das Bitmap wird in Streifen zerlegt, die in den Druckerpuffer passen; jeder
 * Streifen wird erst nach der Statusrückmeldung des Druckers gesendet.
 */
public class ImagePrintoutManager {

	private int pixelCountVertical;			//=			Hoehe des gr. Bildes
	private int pixelCountHorizontal;   	//=			Breite des gr. Bildes
	private int byteCountHorizontal;    	//=			Byte-Breite des gr. Bildes
	private int schrittBreite;          	//=			Streifenstärke
	private int aktuelleZeile;         	//				zeigt die aktuelle Zeile im Bild
	private int counterSchleife;            //=			bereits abgearbeitete Zeilen
	private int laenge;                 	//=			Streifenlaenge in Byte
	private int j;                      	//=			zeigt momentanen Cursor im Streifen
	private int offset;
	private Bitmap currentBitmap;

	public WoosimLeereZeilen leereZeilen= null;

    private final WoosimServer myService;
	private final PrintResultListener resultHandler;
    private final PrintResultListener mResult= new PrintResultListener()
    {
        /**
         * Reagiert auf den Druckstatus je nachdem, was gerade zu tun ist.
         */
        @Override
        public void onDruckStatus(int status)
        {
            // Stored first, because druckeEinenStreifen only sends while this is 1.
            printOutStatus= status;
            @WhatToDo int whatToDoInProgress= whatToDo;
            logger.e(mTAG, "ImagePrintoutManager.onDruckStatus=" + status + "; whatToDo=" + whatToDoToString(whatToDoInProgress));

			switch (whatToDoInProgress) {

				case WhatToDo.NICHTS:
					// ungefragter Status, wird ignoriert
					break;

				// Status 1 sends the next strip, and any other status ends the printout.
				// TEST_PAPIERSENSOR and unknown values fall to default and end it as well.
				case WhatToDo.DRUCK_NAECHSTEN_STREIFEN:
					if (status == 1) {
						druckeEinenStreifen(currentBitmap);
					} else {
						exitPrintout(status);
					}
					break;

				default:
					exitPrintout(status);
					break;
			}
		}

	};


	/**
	 * Konstruktor der Klasse.
	 *
	 * @param woosimServer
	 * @param resultHandler
	 */
	public ImagePrintoutManager(WoosimServer woosimServer, PrintResultListener resultHandler)
    {
    	this.myService= woosimServer;
    	this.resultHandler= resultHandler;
	}


    protected int printOutStatus;

	// TAG für Logging-Messages.
	protected String mTAG= SyteriaFactory.getInstance().TAG() + "_" + this.getClass().getSimpleName();

	/**
	 * Bit for pixel l within a byte: the leftmost of the eight pixels goes to the highest bit.
	 */
	private final int[] maske= { 128, 64, 32, 16, 8, 4, 2, 1 };

	/**
	 * ESC 'X' '4', then the width in bytes at [3] and the lines of the strip at [4]. Both are byte
	 * casts, so values above 255 wrap.
	 */
	private final byte[] Header= { 0x1B, 'X', '4', 0x00, 0x00 };			// mit Nullen für Breite und Y, wird überschrieben
	private boolean wasAlreadyFinished = false;
	private int whatToDo = WhatToDo.NICHTS;					// was im nächsten Callback zu tun ist
	private final SyteriaLogger logger = SyteriaLogger.getLogger();

	/**
	 * Was beim nächsten Druckstatus zu tun ist.
	 */
	@Documented
	@Retention(RetentionPolicy.SOURCE)		// weiß nur der Compiler
	public @interface WhatToDo {
		int NICHTS= 0;
		int TEST_PAPIERSENSOR= 1;
		int DRUCK_NAECHSTEN_STREIFEN= 2;
	}


	public final String whatToDoToString(@WhatToDo int what) {

		switch (what) {

			case WhatToDo.NICHTS:					return "NICHTS";
			case WhatToDo.TEST_PAPIERSENSOR:		return "TEST_PAPIERSENSOR";
			case WhatToDo.DRUCK_NAECHSTEN_STREIFEN:	return "DRUCK_NAECHSTEN_STREIFEN";
		}

		return "?";

	}


	/**
	 * Startet den Druck eines Bitmaps. Zuerst wird der Papiersensor abgefragt,
	 * die Streifen werden dann über die Statusrückmeldungen gedruckt.
	 *
	 * @param image
	 */
	public void druckBitmap(Bitmap image)
    {
    	printOutStatus= myService.getDruckStatus();

        // Status 2 is announced before mResult is registered. whatToDo is set before the sensor
        // query, so a first reply of 1 prints the first strip.
        myService.setDruckStatusAndCallAllHandlers(2);

        wasAlreadyFinished= false;

    	int puffergroesse= myService.getPuffergroesse();

        currentBitmap = image;
    	// Ausmessen
    	pixelCountVertical= image.getHeight();
    	pixelCountHorizontal= image.getWidth();
    	// Integer division drops up to 7 pixels at the right edge. A width under 8 gives 0 here,
    	// and the next line then divides by zero.
    	byteCountHorizontal= pixelCountHorizontal / 8; // 8 Pixel je Byte
    	// Example: a buffer of 4096 and a width of 576 give 72 bytes per line and 56 lines per
    	// strip.
    	schrittBreite= puffergroesse / byteCountHorizontal;		// Zeilen pro Streifen
    	counterSchleife= 0;
    	aktuelleZeile= 0;
    	laenge= 0;
    	j= 0;
    	offset= 0;

    	// Byte-Breite in den Header
    	Header[3]= (byte) byteCountHorizontal;
    	// Sized for a full strip. The last, narrower strip uses only its first entries.
    	this.leereZeilen= new WoosimLeereZeilen(schrittBreite);
		logger.e(mTAG, "Beginn mit Karten-Ausdruck --> " + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()));

        logger.d(mTAG, "----> erst mal den Papiersensor testen");
		whatToDo= WhatToDo.DRUCK_NAECHSTEN_STREIFEN;

        myService.setResultHandler(mResult);

        myService.PapiersensorAbfragen(true);
    }

	/**
	 * Sendet den nächsten Streifen des Bitmaps oder beendet den Druck.
	 */
	private void druckeEinenStreifen(Bitmap bitmap) {

		logger.d(mTAG, "Beginn für Streifen mit Schleife= " + counterSchleife + " und aktuelleZeile=" + aktuelleZeile + " --> " + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()));

    	if (this.counterSchleife <= pixelCountVertical - 1)
        {
    		whatToDo= WhatToDo.DRUCK_NAECHSTEN_STREIFEN;

    		// der letzte Streifen kann schmaler sein
    		int schrittBreite= this.schrittBreite;
    		if ( (this.counterSchleife + schrittBreite) >= pixelCountVertical)
    			schrittBreite= pixelCountVertical - this.counterSchleife;

            // 5 header bytes, the raster data, then 3 bytes for ESC d 0.
            laenge= 8 + (byteCountHorizontal * schrittBreite);                    // Rasterdaten plus Header und Vorschub
            Header[4]= (byte) schrittBreite;                                    // für den Streifen
            // Fixed size: 8 + byteCountHorizontal × schrittBreite must not exceed 20440, which
            // limits the usable buffer size.
            final byte[] tempIMml= new byte[20440];

            ByteArrayUmkopieren(Header, tempIMml);

            for (int i= 0; i <= schrittBreite - 1; i++)
            {
            	// eine Pixelzeile aus dem Bitmap holen
            	final WoosimPixelArray pixelArray= new WoosimPixelArray(pixelCountHorizontal);

                int left, top;

                // Position ermitteln
                left= 0;
                top= aktuelleZeile;

                int hoehe= 1;
            	pixelArray.uebertrageBitmap(bitmap, pixelCountHorizontal, hoehe, left, top);

                offset= 0;
                // Zeile i im Streifen, hinter dem 5 Byte langen Header
                j= byteCountHorizontal * i + 5;
                boolean nurLeereZeilen= true;
                final int maxBytePixel= 0x80;              // Pixel unter diesem Wert werden schwarz gedruckt
                int aktuellesByteInkBrPixel;
                for (int k= 0; k <= byteCountHorizontal - 1; k++)
                {
                	aktuellesByteInkBrPixel= 0x00;
                	// 8 Pixel zu einem Byte zusammensetzen
                	for (int l= 0; l <= 7; l++)
                	{
                		// Only the low (blue) byte of the ARGB pixel is compared; for grey pixels
                		// all channels match. Values below 0x80 set a dot.
                		if ((pixelArray.getEinPixel(offset) & 0xFF) < maxBytePixel)
                			aktuellesByteInkBrPixel= aktuellesByteInkBrPixel | maske[l];
                		offset++;
                	}

                	if (aktuellesByteInkBrPixel != 0x00)
                		nurLeereZeilen= false;
                	tempIMml[j]= (byte) (aktuellesByteInkBrPixel & 0xFF);
                	j++;
                }

                leereZeilen.setLeereZeilen(i, nurLeereZeilen);

                aktuelleZeile++;	// zeigt, wo wir im Bild stehen
            }

            // von unten her die ersten zwei aufeinanderfolgenden leeren Zeilen suchen
            int leereInFolge= 0;
            int zeigerAltWer= 0;
            boolean nurEinePasst= true;
            for (int leereZeilenPtr= schrittBreite - 1; leereZeilenPtr >= 0 && nurEinePasst;)
            {
				if (leereZeilen.getLeereZeilen(leereZeilenPtr)) {
					leereInFolge++;
					if (leereInFolge == 2) {
                        nurEinePasst= false;
                        zeigerAltWer= leereZeilenPtr;
                    }
                } else {
                    leereInFolge= 0;
                }
                leereZeilenPtr--;
            }

            // Streifen an den leeren Zeilen kürzen, der Rest kommt mit dem nächsten Streifen
            if (zeigerAltWer > 0) {
                laenge= 8 + (byteCountHorizontal * zeigerAltWer);
                aktuelleZeile-= (schrittBreite - zeigerAltWer);
                tempIMml[4]= (byte) zeigerAltWer;
                j= byteCountHorizontal * zeigerAltWer + 5;
            }

            // Advances by the lines actually sent, so a cut strip is continued. Only this counter
            // decides when all strips are done.
            counterSchleife= aktuelleZeile;

            // ESC d n: Papiervorschub
            tempIMml[j]= 0x1B;
            tempIMml[j + 1]= 0x64;
            tempIMml[j + 2]= 0x0;

            // Sensorkommando anhängen
            byte[] send= Arrays.copyOf(tempIMml, laenge + 2);

            // The sensor command needs at least two bytes; they go into the two slots past laenge.
            byte[] sensorCommand= myService.getSensorCommand();
            send[laenge]= sensorCommand[0];
            send[laenge + 1]= sensorCommand[1];

            logger.d(mTAG, "Graphic-Streifen Sendebeginn --> " + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()));
            if (printOutStatus == 1) {
                final int DRUCKT= 4;
                whatToDo= WhatToDo.DRUCK_NAECHSTEN_STREIFEN;
                printOutStatus= DRUCKT;
                myService.sendDataTimeout(send, 7);

                logger.d(mTAG, "Graphic-Streifen SendeENDE   --> " + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()));
            }
            else
                exitPrintout(printOutStatus);        // Fehler

            // Runs whether or not the strip was sent. Its result is the status checked before the
            // next strip.
            printOutStatus= myService.initPrinter(true);

        }
        else    // alle Streifen gedruckt
        {
        	// A second call after the end only clears the flag, so exitPrintout and the final
        	// status 1 are reported once per finish.
        	if (wasAlreadyFinished) {
        		wasAlreadyFinished= false;

        	} else {
				exitPrintout(3);
				myService.setDruckStatusAndCallAllHandlers(1);

	            currentBitmap = null;
	            wasAlreadyFinished= true;		// verhindert doppeltes Beenden
        	}
        }
    }


	/**
	 * Kopiert das Quell-Array an den Anfang des Ziel-Arrays, höchstens so viel wie hineinpasst.
	 *
	 * @param BQ
	 * @param bitemthere
	 */
	private void ByteArrayUmkopieren(byte[] BQ, byte[] bitemthere)
	{
		int elsthere= BQ.length;
		int ellzah= bitemthere.length;
		if (ellzah < elsthere)
			elsthere= ellzah;

		System.arraycopy(BQ, 0, bitemthere, 0, elsthere);
	}


	/**
	 * Beendet den Druck und meldet den letzten Druckstatus.
	 */
	private void exitPrintout(int lastDruckStatus)
	{
		// Makes the loop condition in druckeEinenStreifen false, so any later call goes straight
		// to the end branch.
		pixelCountVertical= -1;
        // Detached before the statuses are reported, so mResult handles no further replies for
        // this printout.
        myService.setResultHandler(null);

		resultHandler.onDruckStatus(lastDruckStatus);
		myService.setDruckStatusAndCallAllHandlers(lastDruckStatus);
	}
}
