/*
 * Central printer access point: a single instance, reachable through getInstance once assigned, is
 * handed to a WoosimServer, caches the latest connection state, Bluetooth code and print status,
 * and forwards only changes to its listeners. Full status listeners live in clients and
 * print-result-only listeners in printClients, and every broadcast copies the sets first. Ticket
 * bitmaps come from a subclass-supplied BitmapCreator held through a weak reference. druckBitmap
 * connects on demand before handing a bitmap to the printout manager. A DruckData marker tracks
 * the ticket being printed and is cleared when a print ends or fails.
 */
package de.syteria.androidutils.printer;

import android.graphics.Bitmap;

import de.syteria.androidutils.printer.backend.BitmapCreator;
import de.syteria.androidutils.printer.backend.ImagePrintoutManager;
import de.syteria.androidutils.printer.backend.WoosimServer;
import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.esmobjects.DruckData;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PrinterFassade implements PrinterStatusListener {

    /**
     * getInstance throws IllegalStateException for as long as this is null.
     */
    protected static PrinterFassade instance;
    protected ImagePrintoutManager printoutManager;
    /**
     * The synchronized wrappers make add and remove thread-safe, but iterating needs a lock on the
     * set itself, which the snapshot code takes.
     */
    protected Set<PrinterStatusListener> clients = Collections.synchronizedSet( new HashSet<PrinterStatusListener>() );
    protected Set<PrintResultListener> printClients = Collections.synchronizedSet( new HashSet<PrintResultListener>() );
    /**
     * Starts at code 1, the same value connectPrinter stores when no print service is set.
     */
    protected int currentBluetoothStatus = 1;
    protected BluetoothConnectionStatus currentConnectionStatus =
       BluetoothConnectionStatus.unbekannt;
    protected int currentDruckStatus = NICHT_INITIALISIERT;
    private WeakReference<BitmapCreator> bitmapCreatorWeakReference = null;
    private WoosimServer server;
    private DruckData currentPrintHash = null;

    protected PrinterFassade() {
    }

    public static PrinterFassade getInstance() {
        if(instance == null) {
            throw new IllegalStateException("PrinterFassade wurde noch nicht initialisiert!");
        }
        return instance;
    }

    /**
     * Used only to turn a code into readable text. Unlisted codes get the generic text.
     */
    public static String nameDruckStatus( @DruckStatus final int druckStatus ) {
        switch ( druckStatus ) {
            case NICHT_INITIALISIERT : return "NICHT_INITIALISIERT";
            case OK : return "OK";
            case OK_IMDRUCKPROZESS : return "OK_IMDRUCKPROZESS";
            case OK_AUSDRUCK_ABGESCHLOSSEN : return "OK_AUSDRUCK_ABGESCHLOSSEN";
            case kannNichtDrucken : return "kann nicht Drucken - unbekannter Fehler";
            case kannNichtDruckenBluetooth : return "kann nicht Drucken - Bluetoothfehler";
            case kannNichtDruckenConnection : return "kann nicht Drucken - Verbindungsfehler";
            case kannNichtDruckenSensor : return "kann nicht Drucken - Sensorfehler";
            case kannNichtDruckenSensorTimeout : return "kann nicht Drucken - Verbindungstimeout";
            case getKannNichtDruckenKlappe : return "kann nicht Drucken - Druckerklappe prüfen";
            default : return "kann nicht Drucken";
        }
    }

    /**
     * Hinzufügen der Status-Listener
     */
    public boolean add( final PrinterStatusListener client ) {
        // A new status listener immediately receives the cached connection state, Bluetooth code
        // and print status, so it does not have to wait for the next change.
        final boolean added = clients.add( client );
        client.bluetoothConnectionStatus( currentConnectionStatus );
        client.bluetoothStatus( currentBluetoothStatus );
        sendCurrentDruckStatusTo( client );
        // Removing the listener from printClients keeps it in one set only. sendDruckStatus merges
        // both sets, so a listener in both would get each print status twice.
        printClients.remove( client );
        return added;
    }

    private void sendCurrentDruckStatusTo( final PrintResultListener client ) {
        // A stored failure is reset to OK before delivery, and the reset is not broadcast to other
        // listeners. For example, code 7 becomes 1 and the new client sees 1. Code 9 is not in
        // this list and is delivered unchanged.
        if( currentDruckStatus == kannNichtDrucken
            || currentDruckStatus == kannNichtDruckenBluetooth
            || currentDruckStatus == kannNichtDruckenConnection
            || currentDruckStatus == kannNichtDruckenSensor
            || currentDruckStatus == kannNichtDruckenSensorTimeout
        ) {
            // Druckerstatus zurücksetzen, damit ein direkter neuer Ausdruck gleich wieder funktioniert...
            currentDruckStatus = OK;
        }

        client.onDruckStatus( currentDruckStatus );
    }

    public boolean add( final PrintResultListener client ) {
        // Returns false with no status delivery when the listener is already registered. Otherwise
        // the current status is sent before the listener joins the set.
        if( printClients.contains( client ) ) {
            return false;
        }
        sendCurrentDruckStatusTo( client );
        return printClients.add( client );
    }

    public boolean remove( final PrintResultListener client ) {
        return printClients.remove( client );
    }

    public boolean remove( final PrinterStatusListener client ) {
        return clients.remove( client );
    }

    @Override
    public void onDruckStatus( @PrintResultListener.DruckStatus final int result ) {
        SyteriaLogger.getLogger().d( SyteriaFactory.getInstance().TAG() + "_" + getClass().getSimpleName()
                                 , "DruckStatus=" + result );

        // Repeated statuses are dropped, so listeners only see changes.
        if( currentDruckStatus == result ) return;

        // OK arriving during a print is ignored, so the in-progress state holds until any other
        // status replaces it.
        if( currentDruckStatus == OK_IMDRUCKPROZESS
            && result == OK ) {
            // während eines laufenden Drucks nicht auf OK zurückfallen
            return;
        }

        currentDruckStatus = result;
        // The uninitialised, completed and failure codes 4 to 8 clear the current-ticket marker,
        // so isCurrentAusdruck then returns false. OK, OK_IMDRUCKPROZESS and code 9 keep the
        // marker.
        switch ( currentDruckStatus ) {
            case NICHT_INITIALISIERT :
            case OK_AUSDRUCK_ABGESCHLOSSEN :
            case kannNichtDrucken :
            case kannNichtDruckenSensor :
            case kannNichtDruckenBluetooth :
            case kannNichtDruckenConnection :
            case kannNichtDruckenSensorTimeout :
                // current zurücksetzen
                resetCurrentAusdruck();
        }

        sendDruckStatus();
    }

    private void resetCurrentAusdruck() {
        currentPrintHash = null;
    }

    private void sendDruckStatus() {
        // Both sets are copied under their own locks before any listener is called, so a listener
        // can add or remove itself inside onDruckStatus without a ConcurrentModificationException.
        final Collection<PrintResultListener> clients = new ArrayList<>( getClientSnapshot() );
        synchronized( printClients ) {
            final Collection<PrintResultListener> printClients = new ArrayList<>( this.printClients );
            clients.addAll( printClients );
        }
        for( final PrintResultListener client : clients ) {
            client.onDruckStatus( currentDruckStatus );
        }
    }

    private Collection<PrinterStatusListener> getClientSnapshot() {
        synchronized( clients ) {
            return new ArrayList<>( clients );
        }
    }

    @SuppressWarnings( "unused" )
    public int getCurrentDruckStatus() {
        return currentDruckStatus;
    }

    public Bitmap generiereFahrausweis( final FKDruck druck ) {
        // Reuses the cached creator while it is still reachable and asks the subclass for a new
        // one after it has been collected. The other bitmap methods repeat this pattern.
        WeakReference<BitmapCreator> creatorWeakReference = this.bitmapCreatorWeakReference;

        BitmapCreator creator = null;
        if( creatorWeakReference != null ) {
            creator = creatorWeakReference.get();
        }
        if( creator == null ) {
            creator = getBitmapCreator();
            this.bitmapCreatorWeakReference = new WeakReference<>( creator );
        }
        return creator.fahrausweis( druck );
    }

    public Bitmap generiereFahrausweisFuenfer( final FKDruck druck ) {
        WeakReference<BitmapCreator> creatorWeakReference = this.bitmapCreatorWeakReference;

        BitmapCreator creator = null;
        if( creatorWeakReference != null ) {
            creator = creatorWeakReference.get();
        }
        if( creator == null ) {
            creator = getBitmapCreator();
            this.bitmapCreatorWeakReference = new WeakReference<>( creator );
        }
        return creator.fahrausweisFuenfer( druck );
    }

    public Bitmap generiereMusterAusFahrausweis( final Bitmap image ) {
        WeakReference<BitmapCreator> creatorWeakReference = this.bitmapCreatorWeakReference;

        BitmapCreator creator = null;
        if( creatorWeakReference != null ) {
            creator = creatorWeakReference.get();
        }
        if( creator == null ) {
            creator = getBitmapCreator();
            this.bitmapCreatorWeakReference = new WeakReference<>( creator );
        }
        return creator.druckeMusterStempel( image );
    }

    public void druckBitmap( final Bitmap bitmap ) {
        // Short-circuit: connectPrinter runs only when no connection is cached. If it still does
        // not report success, listeners get kannNichtDruckenConnection and the ticket marker is
        // cleared instead of printing.
        if(  currentConnectionStatus != BluetoothConnectionStatus.woosimConnectionErfolgreich
             && connectPrinter() != BluetoothConnectionStatus.woosimConnectionErfolgreich
        ) {
            currentDruckStatus = kannNichtDruckenConnection;
            sendDruckStatus();
            resetCurrentAusdruck();
        } else {
            printoutManager.druckBitmap( bitmap );
        }
    }

    /**
     * führt synchronisierten connect zum Drucker durch
     */
    public synchronized BluetoothConnectionStatus connectPrinter() {
        // Refreshes the Bluetooth code from the server, or stores 1 when there is no server. This
        // write is not broadcast.
        final WoosimServer printService = getPrintService();
        if( printService != null ) {
            currentBluetoothStatus = printService.getBluetoothStatus();
        } else {
            currentBluetoothStatus = 1;
        }
        if( printService != null ) {
            // A connection attempt happens only for Bluetooth code 3 and when not already
            // connected. In every other case the cached connection state is returned unchanged.
            if( currentBluetoothStatus == 3 ) {
                if( currentConnectionStatus != BluetoothConnectionStatus.woosimConnectionErfolgreich ) {
                    // Routing the server's result through bluetoothConnectionStatus updates the
                    // cache and notifies listeners. The result of initPrinter then replaces the
                    // print status without a broadcast.
                    bluetoothConnectionStatus( printService.connectPrinter() );
                    currentDruckStatus = printService.initPrinter( false );
                }
            }
        }
        return currentConnectionStatus;
    }

    protected WoosimServer getPrintService() {
        return this.server;
    }

    /**
     * callback vom WoosimPrintService
     */
    @Override
    public void bluetoothConnectionStatus( final BluetoothConnectionStatus fehler ) {
        // Same-state callbacks are ignored. On success, the uninitialised state and codes 4, 6 and
        // 7 become OK while other statuses stay. Any non-success state forces
        // kannNichtDruckenConnection, even during a print. Only the connection state is sent to
        // listeners here.
        if( currentConnectionStatus == fehler ) return;
        currentConnectionStatus = fehler;
        if( currentConnectionStatus == BluetoothConnectionStatus.woosimConnectionErfolgreich ) {
            if(    currentDruckStatus == NICHT_INITIALISIERT
                   || currentDruckStatus == kannNichtDrucken
                   || currentDruckStatus == kannNichtDruckenBluetooth
                   || currentDruckStatus == kannNichtDruckenConnection
            ) {
                // nach erfolgreicher Verbindung wieder druckbereit
                currentDruckStatus = OK;
            }
        } else {
            currentDruckStatus = kannNichtDruckenConnection;
        }
        sendConnectionStatus();
    }

    private void sendConnectionStatus() {
        for( final PrinterStatusListener client : getClientSnapshot() ) {
            client.bluetoothConnectionStatus( currentConnectionStatus );
        }
    }

    @Override
    public void bluetoothStatus( final int status ) {
        // Duplicate codes are dropped, so only a change reaches the listeners.
        if( currentBluetoothStatus == status ) return;
        currentBluetoothStatus = status;
        sendBluetoothStatus();
    }

    private void sendBluetoothStatus() {
        for( final PrinterStatusListener client : getClientSnapshot() ) {
            client.bluetoothStatus( currentBluetoothStatus );
        }
    }

    /**
     * Hands this facade to the new server via add, so the server's callbacks arrive in the methods
     * of this class. A null server only clears the reference.
     */
    protected void setPrintService( final WoosimServer server ) {
        this.server = server;
        if( server != null ) {
            server.add( this );
        }
    }

    /**
     * schließt die Verbindung zum Drucker
     */
    @SuppressWarnings("unused")
    public synchronized void disconnectPrinter() {

        if( getPrintService() != null ) {
            getPrintService().disconnectPrinter();
        }

    }

    /**
     * Called whenever no reachable creator is cached, so it can run several times over the
     * facade's life.
     */
    public abstract BitmapCreator getBitmapCreator();

    public Bitmap generateStornoBitmap( FKDruck fkDruck ) {
        WeakReference<BitmapCreator> creatorWeakReference = this.bitmapCreatorWeakReference;

        BitmapCreator creator = null;
        if( creatorWeakReference != null ) {
            creator = creatorWeakReference.get();
        }
        if( creator == null ) {
            creator = getBitmapCreator();
            this.bitmapCreatorWeakReference = new WeakReference<>( creator );
        }
        return creator.fahrausweisStorno( fkDruck );
    }

    /**
     * Marks the ticket being printed. onDruckStatus and a failed druckBitmap clear it again.
     */
    public void setCurrentAusdruck( final DruckData ausdrucken ) {
        currentPrintHash = ausdrucken;
    }

    public boolean isCurrentAusdruck( final DruckData ausdrucken ) {
        // Compares with DruckData.equals and returns false when no ticket is marked.
        return currentPrintHash != null && currentPrintHash.equals( ausdrucken );
    }

}
