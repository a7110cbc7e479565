/*
 * Printer facade that registers itself as the inherited instance and adds a
 * PrintClientStatusMapper bound to the factory's status object. It picks the bitmap renderer from
 * getVerkehrsunternehmen of the device id. connectPrinter binds the Woosim print service on first
 * use and maps the service's Bluetooth status onto a connection status. Both of its return paths
 * report the result to the signal manager as a raised or cleared error. Setting a print service
 * also creates a new image printout manager for it.
 */
package de.syteria.androidutils.startup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import de.syteria.androidutils.R;
import de.syteria.androidutils.printer.PrintClientStatusMapper;
import de.syteria.androidutils.printer.PrinterClient;
import de.syteria.androidutils.printer.PrinterFassade;
import de.syteria.androidutils.printer.backend.BitMapCreatorNAB;
import de.syteria.androidutils.printer.backend.BitmapCreator;
import de.syteria.androidutils.printer.backend.BitmapCreatorEWF;
import de.syteria.androidutils.printer.backend.BitmapCreatorLKROT;
import de.syteria.androidutils.printer.backend.BitmapCreatorVLP;
import de.syteria.androidutils.printer.backend.BitmapCreatorVVR;
import de.syteria.androidutils.printer.backend.ImagePrintoutManager;
import de.syteria.androidutils.printer.backend.PrinterBinderHelper;
import de.syteria.androidutils.printer.backend.WoosimServer;
import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;

@SuppressWarnings("UnusedDeclaration")
public class PrinterFassadeInitializer extends PrinterFassade implements PrinterClient {

    private final Context context;
    private final Typeface fontArt;
    private final Typeface fontArtBold;
    /**
     * Fonts handed to the renderers; the italic one is used only by the LKROT renderer.
     */
    private final Typeface fontArtkursiv;

    private final SignalManager signalManager;

    /**
     * Needs a SyteriaFactory instance, since the signal manager and status object are read from it
     * here.
     */
    public PrinterFassadeInitializer(Context context, Typeface fontArt, Typeface fontArtBold, Typeface fontArtkursiv) {
        instance = this;
        this.context = context;
        this.fontArt = fontArt;
        this.fontArtBold = fontArtBold;
        this.fontArtkursiv = fontArtkursiv;
        signalManager = SyteriaFactory.getInstance().getSignalManager();
        add(new PrintClientStatusMapper(SyteriaFactory.getInstance().getStatusObject()));
    }

    @Override
    public BitmapCreator getBitmapCreator() {
        // A new renderer is built on every call; NAB and VLP also decode their logo drawable each
        // time, and any value not listed gets the EWF renderer.
        switch (ESMInit.getInstance().getGeraeteID().getVerkehrsunternehmen()) {
            case "LKROT":
                return new BitmapCreatorLKROT(fontArt, fontArtBold, fontArtkursiv);
            case "NAB":
                return new BitMapCreatorNAB(fontArt, fontArtBold,
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.nab));
            case "VLP":
                return new BitmapCreatorVLP(fontArt, fontArtBold,
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.vlp));
            case "VVR":
                return new BitmapCreatorVVR(fontArt, fontArtBold);
            default:
                return new BitmapCreatorEWF(fontArt, fontArtBold);
        }
    }

    @Override
    public BluetoothConnectionStatus connectPrinter() {
        if (super.getPrintService() == null) {
            WoosimServer printService = WoosimServer.getInstance(context);
            new PrinterBinderHelper(this).setPrintservice(printService);
            // Only entered when getInstance returned null: it polls super.getPrintService() until
            // a service is set, blocking the calling thread meanwhile.
            while (printService == null) {
                // wait for service
                printService = super.getPrintService();
            }
            // Code 2 or 4 gives blueToothFehler, 5 gives blueToothFehlerkeineRechte, 3 gives
            // woosimNichtConnected only while the status is still unbekannt, and any other code
            // keeps the current status.
            switch (printService.getBluetoothStatus()) {
                case 2:
                case 4:
                    currentConnectionStatus = BluetoothConnectionStatus.blueToothFehler;
                    break;
                case 3:
                    if (currentConnectionStatus == BluetoothConnectionStatus.unbekannt) {
                        // if no status update from service arrived
                        currentConnectionStatus = BluetoothConnectionStatus.woosimNichtConnected;
                    }
                    break;
                case 5:
                    currentConnectionStatus = BluetoothConnectionStatus.blueToothFehlerkeineRechte;
                    break;
                default:
                    break;
            }
            return checkAndReturnConnectionStatus(currentConnectionStatus);
        }
        // Once a service is bound, connecting is left to the parent class, and its result is
        // reported the same way.
        return checkAndReturnConnectionStatus(super.connectPrinter());
    }

    /**
     * Success clears the error, and any other status raises it with the status name as detail;
     * both branches use the same id. The parameter shadows the inherited field, so only the passed
     * value is checked.
     */
    private BluetoothConnectionStatus checkAndReturnConnectionStatus(BluetoothConnectionStatus currentConnectionStatus) {
        if (currentConnectionStatus == BluetoothConnectionStatus.woosimConnectionErfolgreich) {
            signalManager.fromDienst().fehlerBehoben(DiensteFehler.XML_TEXT, -65423654);
        } else {
            signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -65423654, currentConnectionStatus.name());
        }
        return currentConnectionStatus;
    }

    @Override
    public WoosimServer getPrintService() {
        return super.getPrintService();
    }

    @Override
    public void setPrintService(WoosimServer printservice) {
        // A null service or a null context leaves the previous printout manager in place.
        super.setPrintService(printservice);
        if (context != null && printservice != null) {
            printoutManager = new ImagePrintoutManager(printservice, this);
        }
    }
}
