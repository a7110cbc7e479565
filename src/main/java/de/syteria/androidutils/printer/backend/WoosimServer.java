package de.syteria.androidutils.printer.backend;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.woosim.printer.WoosimCmd;

import de.syteria.androidutils.PermissionService;
import de.syteria.androidutils.printer.PrintResultListener;
import de.syteria.androidutils.printer.PrinterStatusListener;
import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Manages the Bluetooth connection to a paired WOOSIM printer and sends data to it.
 */
 
public class WoosimServer {

	@Documented
	@Retention(RetentionPolicy.SOURCE)
	public @interface WoosimState {}
	
    // Bundle key under which the Bluetooth connection status is passed to the Handler
    public static final String BLUETOOTH_STATUS = "toast";
 
    // Message types used by the Handler
    public static final int MESSAGE_DEVICE_NAME = 1;
    public static final int MESSAGE_BLUETOOTH_STATUS= 2;
    public static final int MESSAGE_READ = 3;

    public static final int MAXIMALE_PUFFERGROESSE = 20440;
    /**
     * Counted as runs of the once-per-second timeout task.
     */
    public static final int TIMEOUT_SEKUNDEN = 7; // in 1 Sekunden-Schritten
    public static final int TIMEOUT_SEKUNDEN_SENSOR = 2;

    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

	private static String mTAG;
	
    private static final int MAXIMALE_ANZAHL_VERTIKALE_DOTS_PRO_DRUCK_SCHUB = 255;

    // Acts as a Singleton
    protected static WoosimServer instance=null;
 
	private Context appcontext;
	
    private BluetoothAdapter mAdapter = null;

	// Service for the Bluetooth connection to the WOOSIM printer
    private BluetoothPrintService mPrintService = null;
    private BluetoothDevice mDevice;

    private PrintResultListener resultHandlerPrintout;

    // Befehl zum Abfragen des Papiersensors
    private final byte[] sensorCommand = {27, 118};

    private Set<PrinterStatusListener> resultHandler;
    private int bluetoothStatus;
    private BluetoothConnectionStatus printerStatus;
    private int druckStatus;

    // The Timer is created in the constructor
    private Timer myTimer;

    // Whether or not waiting on receiving data from the WoosimPrinter
    private boolean warteAufSensor = false;


	
	private class BluetoothPrintService {

        public BluetoothPrintService(WoosimServer server, BluetoothAdapter mAdapter) {
			this.mAdapter = mAdapter;
			mState = STATE_NONE;
			this.handlerBluetooth = new BluetoothMessageHandler(server);
		}

		// Member fields
		private final BluetoothAdapter mAdapter;
		private ConnectThread mConnectThread;
		
       private final Handler handlerBluetooth;

		private ConnectedThread mConnectedThread;
		private int mState;

		/**
		 *  UUID of the Serial Port Profile (SPP)
		 */
		private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		
		/**
		 * Tag which is used to store the ClassName within log entries
		 */
		private final String TAG = SyteriaFactory.getInstance().TAG() + "_" + this.getClass().getSimpleName();

		/**
		 * Return the current connection state. */
		public synchronized int getState() {
			return mState;
		}


		/**
		 * Start the connection: This means, an existing connection will be closed, and a new connection will be opened
		 * @param device  The BluetoothDevice to connect
		 * @param secure Socket Security type: - Secure (true) , Insecure (false)
		 */

		public synchronized void connect(BluetoothDevice device, boolean secure) {
			SyteriaLogger.getLogger().d(TAG, "connect to: " + device);

			// Cancel any thread attempting to make a connection
			stopAllConnectThreads();

			mConnectThread = new ConnectThread(device, secure);
			mConnectThread.start();
			// connected() locks the same object, so the new thread cannot set STATE_CONNECTED
			// before this assignment has run, even though the thread is started first.
			mState = STATE_CONNECTING;
		}

		private void stopAllConnectThreads() {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}

		/**
		 * Start the ConnectedThread to begin managing a Bluetooth connection
		 * @param socket The BluetoothSocket on which the connection was made
		 * @param socketType  Socket Security type - Secure or Insecure
		 */
		public synchronized void connected(BluetoothSocket socket, String socketType) {
			SyteriaLogger.getLogger().d(TAG, "connected, Socket Type:" + socketType);

			// Cancel any thread currently running a connection
			if (mConnectedThread != null) {         
				mConnectedThread.cancel();
				mConnectedThread = null;
			}

			// Start the thread to manage the connection and perform transmissions
			mConnectedThread = new ConnectedThread(socket, socketType);
			mConnectedThread.start();

			// Send the connection status to the handler
			Message msg = handlerBluetooth.obtainMessage(MESSAGE_BLUETOOTH_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(BLUETOOTH_STATUS, BluetoothConnectionStatus.woosimConnectionErfolgreich.name());
			msg.setData(bundle);
			handlerBluetooth.sendMessage(msg);

			mState = STATE_CONNECTED;
		}

		/**
		 * Stop all threads
		 */
		public synchronized void stop() {
			SyteriaLogger.getLogger().d(TAG, "stop");

			// Cancel any thread attempting to make a connection
			stopAllConnectThreads();

			mState = STATE_NONE;
		}

		/**
		 * Write to the Connected Thread in an unsynchronized manner
		 * @param out The bytes to write
		 * @see ConnectedThread#write(byte[])
		 */
		public void write(byte[] out) {
			// Create temporary object
			ConnectedThread r;
			// Synchronize a copy of the ConnectedThread
			synchronized (this) {
				// While not connected the bytes are dropped and the caller gets no error.
				// mConnectedThread is read under the lock so a concurrent stop() cannot clear it
				// between the check and the copy. The write itself runs outside the lock so that a
				// blocking stream write does not hold up connect() or stop().
				if (mState != STATE_CONNECTED) {
					return;
				}
				r = mConnectedThread;
			}
			// Perform the write unsynchronized
			r.write(out);
		}

		/**
		 * Indicate that the connection attempt failed ...
		 */
		private void connectionFailed() {
			// After stop() the state is STATE_NONE. Closing the socket then makes the blocked
			// connect() throw, and this guard keeps that deliberate close from being reported as a
			// failure or restarting the service.
			if (mState == STATE_NONE) return;

			// Send the connection status to the handler
			Message msg = handlerBluetooth.obtainMessage(MESSAGE_BLUETOOTH_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(BLUETOOTH_STATUS, BluetoothConnectionStatus.woosimConnectionFehlgeschlagen.name());
			msg.setData(bundle);
			handlerBluetooth.sendMessage(msg);
			setWoosimStatus(BluetoothConnectionStatus.nicht_gefunden);

			// Start the service over to restart listening mode
			BluetoothPrintService.this.start();
		}

		/**
		 * Indicate that the connection was lost and notify the handler.
		 */
		private void connectionLost() {
			
			// Same guard as in connectionFailed(): a read error caused by stop() closing the
			// streams is not reported and does not restart the service. A reader thread that has
			// already been replaced or cancelled does not report either.
			synchronized (this) {
				if (mState == STATE_NONE || mConnectedThread != Thread.currentThread()) return;
			}

			// Send the connection status to the handler
			Message msg = handlerBluetooth.obtainMessage(MESSAGE_BLUETOOTH_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(BLUETOOTH_STATUS, BluetoothConnectionStatus.wosimConnectionLost.name());
			msg.setData(bundle);
			handlerBluetooth.sendMessage(msg);
			setWoosimStatus(BluetoothConnectionStatus.nicht_gefunden);

			// Start the service over to restart listening mode
			BluetoothPrintService.this.start();
		}

		/**
		 * Stops all connection threads and sets the state to listening
		 */
		public synchronized void start() {
			SyteriaLogger.getLogger().d(TAG, "start");

			// Cancel any thread attempting to make a connection
			stopAllConnectThreads();

			mState = STATE_LISTEN;
		}
		
		/**
		 * InnerClass ConnectThread -> initiates an outgoing connection from local to remote devices
		 */
		private class ConnectThread extends Thread {
			private final BluetoothSocket mmSocket;
			private final String mSocketType;

			public ConnectThread(BluetoothDevice device, boolean secure) {

				// Must be assigned before the socket is created, because the failure log in
				// CreateRfcommSocket uses it.
				mSocketType = secure ? "Secure" : "Insecure";
                mmSocket = CreateRfcommSocket(device, secure);

			}

			/** Try to initiate an outgoing connection, depending on settings:
			 *	Secure(Settings must be paired with device before connection is established) or insecure (no settings needed)
			 * @param device The BluetoothDevice to connect to
			 * @param secure Socket Security type - Secure (true) , Insecure (false)
			 * @return Outgoing connection; null when neccessary permission rights are missing or the socket could not be created
			 *
			 * */
			private BluetoothSocket CreateRfcommSocket(BluetoothDevice device, boolean secure) {

				// The check returns true when rights are missing, so a socket is only created when
				// it returns false.
				if (!PermissionService.checkBluetoothRightsNeededButNotGranted(appcontext)) {
					BluetoothSocket tmp = null;

					try {
						if (secure) {
                            tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        } else {
                            tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        }
					} catch (IOException e) {
						SyteriaLogger.getLogger().e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
					}

					return tmp;
				}

				return null;
			}

			public void run() {
				SyteriaLogger.getLogger().i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
				setName("ConnectThread " + mSocketType);

                // Permissions are checked again at run time. If they are missing, the thread ends
                // without sending any status message and the state stays STATE_CONNECTING.
                if ( PermissionService.checkBluetoothRightsNeededButNotGranted(appcontext)) return;

                if (ConnectionNotSuccessfull()) return;

				// Reset the ConnectThread because we're done
				synchronized (BluetoothPrintService.this) {
					mConnectThread = null;
				}

				// Start the connected thread
				connected(mmSocket, mSocketType);

			}

			/**
			 * Returns true on failure. By then connectionFailed() has already posted the failure
			 * and reset the service to STATE_LISTEN.
			 */
			private boolean ConnectionNotSuccessfull() {
				if (mmSocket == null) {
					synchronized (BluetoothPrintService.this) {
						connectionFailed();
					}
					return true;
				}

				// Always cancel discovery because it will slow down a connection
				mAdapter.cancelDiscovery();

				// Make a connection to the BluetoothSocket
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					mmSocket.connect();
				} catch (IOException e) {
					// Close the socket
					try {
						mmSocket.close();
					} catch (IOException e2) {
						SyteriaLogger.getLogger().w(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
					}

					SyteriaLogger.getLogger().i(TAG, "Connection Failed", e);
					connectionFailed();

					return true;
				}
				return false;
			}

			public void cancel() {
				if (mmSocket == null) return;
				try {
					mmSocket.close();
				} catch (IOException e) {
					SyteriaLogger.getLogger().e(TAG, "close() of connect " + mSocketType + " socket failed", e);
				}
			}
		}
		/**
		 *  InnerClass ConnectedThread -> establishes Connection and provides incoming/outgoing transmission with the remote device
		 */
		private class ConnectedThread extends Thread {
			private final BluetoothSocket mmSocket;
			private final InputStream mmInStream;
			private final OutputStream mmOutStream;

			public ConnectedThread(BluetoothSocket socket, String socketType) {
				SyteriaLogger.getLogger().d(TAG, "create ConnectedThread: " + socketType);
				mmSocket = socket;
				InputStream tmpIn = null;
				OutputStream tmpOut = null;

				// Get the BluetoothSocket input and output streams
				try {
					tmpIn = socket.getInputStream();
					tmpOut = socket.getOutputStream();
				} catch (IOException e) {
					SyteriaLogger.getLogger().e(TAG, "temp sockets not created", e);
				}

				mmInStream = tmpIn;
				mmOutStream = tmpOut;
			}

			public void run() {
				SyteriaLogger.getLogger().i(TAG, "BEGIN mConnectedThread");
				byte[] buffer = new byte[1024];
				int bytes;

				// Keep listening to the InputStream while connected
				while (mmSocket.isConnected()) {
					try {
						// Read from the InputStream
						bytes = mmInStream.read(buffer);
						// Copied to the exact count read, so the handler gets only the received
						// bytes, for example a single status byte from the sensor. arg1 carries
						// the count and arg2 is unused (-1).
						byte[] gelesen = Arrays.copyOf(buffer, bytes);


						// Send the obtained Bytes to the handler
						handlerBluetooth.obtainMessage(MESSAGE_READ, bytes, -1, gelesen).sendToTarget();
					} catch (IOException e) {
						SyteriaLogger.getLogger().i(TAG, "Connection Lost", e);
						connectionLost();
						break;
					}
				}
			}

			/**
			 * Write to the connected OutStream.
			 * @param buffer The bytes to write
			 */
			public void write(byte[] buffer) {
				try {
					mmOutStream.write(buffer);
				} catch (IOException e) {
					SyteriaLogger.getLogger().e(TAG, "Exception during write", e);
				}
			}

			public void cancel() {
				try {
					// Closed in this order. An exception from one close skips the closes after it.
					mmInStream.close();
					mmOutStream.close();
					mmSocket.close();
				} catch (IOException e) {
					SyteriaLogger.getLogger().e(TAG, "close() of connect socket failed", e);
				}
			}
		}


	}

		
	/**
	 * This returns the bluetoothstatus, after checking the status of this WoosimServer instance:
	 * - if the bluetooth permissions are granted
	 * - if bluetooth adapter supported or not
	 * - if bluetooth is enabled or not
	 * @return Bluetooth status 
	 * <ul>
	 * <li>2 --> not supported (no adapter)</li>
	 * <li>3 --> supported and enabled</li> 
	 * <li>4 --> supported but not enabled</li>
	 * <li>5 --> the needed bluetooth permissions are not granted</li>
	 * </ul>
	 */
	public int getBluetoothStatus() {
		
		// The permission check comes first, so 5 is returned whatever the adapter state is.
		if ( PermissionService.checkBluetoothRightsNeededButNotGranted(appcontext) ) {
			this.bluetoothStatus = 5;
		} else {
			this.bluetoothStatus=2;
			if (mAdapter != null) {
				if (mAdapter.isEnabled()) this.bluetoothStatus=3;
				else this.bluetoothStatus=4;
			}
		}
		return this.bluetoothStatus;
	}

	/**
	 *  Establishes a connection to an already paired WOOSIM printer
	 *  
	 * @return The bluetooth connection status
	 */

	public BluetoothConnectionStatus connectPrinter() {

		printerStatus = BluetoothConnectionStatus.unbekannt;

		if (PermissionService.checkBluetoothRightsNeededButNotGranted(appcontext)) {
			setWoosimStatus(BluetoothConnectionStatus.blueToothFehlerkeineRechte);
			return printerStatus;
		}

		if ( getBluetoothStatus() == 3 ) {

			Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

			if (!pairedDevices.isEmpty()) {
                
				int anzahlWoosimDrucker = 0;
				
				for(BluetoothDevice device : pairedDevices) {

					if (device.getName().equalsIgnoreCase("WOOSIM")) {
						SyteriaLogger.getLogger().d(mTAG, "Adresse = " + device.getAddress());
						anzahlWoosimDrucker++;
					}
				}
		
				// Zero matches also takes this branch. The loop then finds nothing, printerStatus
				// stays unbekannt without notifying listeners, and no connection is attempted.
				if ( anzahlWoosimDrucker <= 1 ) {
					for(BluetoothDevice device : pairedDevices) {

						if (device.getName().equalsIgnoreCase("WOOSIM")) {
							String address = device.getAddress();
							mDevice = mAdapter.getRemoteDevice(address);
							setWoosimStatus(BluetoothConnectionStatus.gefunden_paired);
							break;
						}

					}
				} else {
					// es wurden mehr als ein WOOSIM-Drucker gefunden
					setWoosimStatus(BluetoothConnectionStatus.mehrAlsEinWoosimDruckerGefunden);
				}
				
		
				
			} else {
				setWoosimStatus(BluetoothConnectionStatus.nicht_gefunden);
			}
			
		} else {
			setWoosimStatus(BluetoothConnectionStatus.blueToothFehler);
		}

		// A connection is only attempted when exactly one paired printer was selected. That call
		// blocks until the attempt ends and replaces printerStatus with success or failure, which
		// is then returned.
		if (printerStatus == BluetoothConnectionStatus.gefunden_paired) {
			connectPrinterViaExistingBluetoothConnection();
		}
		return printerStatus;
	}

	private void connectPrinterViaExistingBluetoothConnection() {

		// Attempt to connect to the device
		mPrintService.connect(mDevice, true);
		
		// Warten, bis der Verbindungsaufbau abgeschlossen ist
		// (Status weder STATE_NONE noch STATE_CONNECTING)
		boolean warten = true;
		// Spins on the service state until the connect thread ends. connect() sets
		// STATE_CONNECTING before it returns. The thread then moves the state to STATE_CONNECTED
		// through connected(), or to STATE_LISTEN through connectionFailed() and start().
		// getState() is synchronized, so each pass sees the other thread's update.
		do {
			if (( mPrintService.getState() == STATE_NONE ) || 
				  ( mPrintService.getState() == STATE_CONNECTING )){ 
				warten = true;
			} else {
				warten = false;
			}
		} while (warten);
	
		if ( mPrintService.getState() ==  STATE_CONNECTED ) {
			setWoosimStatus(BluetoothConnectionStatus.woosimConnectionErfolgreich);
		} else { 
			setWoosimStatus(BluetoothConnectionStatus.woosimConnectionFehlgeschlagen);
		} 
	}

	/**
	 * Returns a copy of the registered listeners, so they can be notified
	 * while listeners are added or removed.
	 * @return copy of the WoosimServer's listeners
	 */
	private Collection<PrinterStatusListener> getResultSnapshot(){

		// Listeners are notified from a copy, so they can add or remove themselves during
		// notification without affecting the iteration.
		synchronized (resultHandler) {
			return new ArrayList<PrinterStatusListener>(resultHandler);
		}
	}

	/**
	 * Sends the paper sensor command to the printer and waits for the answer
	 * @param nurKurzeVerzoegerung true: short timeout (TIMEOUT_SEKUNDEN_SENSOR), otherwise TIMEOUT_SEKUNDEN
	 */
	public void PapiersensorAbfragen(boolean nurKurzeVerzoegerung) {

		int timeoutSekunden;

		warteAufSensor = true;

		// Status 2: warte auf Sensor
		if ( this.druckStatus != 2 )
			setDruckStatusAndCallAllHandlers(2);
			
		if (nurKurzeVerzoegerung) {
			timeoutSekunden = TIMEOUT_SEKUNDEN_SENSOR;
		} else { 
			timeoutSekunden = TIMEOUT_SEKUNDEN;
		}

		SyteriaLogger.getLogger().d(mTAG, "Sende Command PaperSensor");
		sendDataTimeout( getSensorCommand() , timeoutSekunden );
		
	}

	public void setDruckStatusAndCallAllHandlers(int druckstatus) {
		this.druckStatus = druckstatus;

		// Weitergeben an alle potentiellen resultHandlers
		for (PrintResultListener resHand : getResultSnapshot()) {
			resHand.onDruckStatus(this.druckStatus);
		}
	}
	
	public void sendDataTimeout(byte[] data, int maxSekunden) {
		
		if (data.length > 0) {

            // Data is written with a timeout only while druckStatus is 1 (sent) or 2 (waiting on
            // sensor). Otherwise nothing is written and no timer starts. PapiersensorAbfragen sets
            // 2 first, so a sensor query passes even after a failed send left 4.
            if ( druckStatus == 1 || druckStatus == 2) {

                // Only the newest timeout task stays active. The previous one is cancelled, and
                // this.timerTask always refers to the newest, so the message handler can cancel
                // it.
                if (timerTask != null) timerTask.cancel();

				warteAufSensor = true;

				TimerTask timerTask = (SendDataTimeoutTimer) (new SendDataTimeoutTimer(maxSekunden)); 
				this.timerTask = timerTask;
				
				// Run the task every second, starting after one second
		        myTimer.schedule(timerTask, 1000L, 1000L);
				
				mPrintService.write(data);
			}
		}
	}
	
	
	private TimerTask timerTask;


	private class SendDataTimeoutTimer extends TimerTask {
		
		// Parameter
		private final int timeoutSekunden;
		
		// private Variablen
		private int sendDataSekunden = 0;
		private boolean active = true;
		
		public SendDataTimeoutTimer(int timeoutSekunden) {
			this.timeoutSekunden = timeoutSekunden;
		}
		
		/**
		 * Clears active so that a run already taken by the Timer when cancel() is called only
		 * logs.
		 */
		@Override
		public boolean cancel() {
			this.active = false;
			return super.cancel();
		}

		@Override
		public void run() {
			
			Thread.currentThread().setName("WoosimServer SendDataTimeout TimerTask");
			
			// Wurde diese Thread/Funktion regulär ausgeführt?
			if (this.active) {
								
				// Handelt es sich um die letzte Ausführung?
				if (++this.sendDataSekunden < this.timeoutSekunden ) {

					// Nein, es ist nicht die letzte Ausführung; Ausgabe nur für DebugModus sinnvoll
					SyteriaLogger.getLogger().d(mTAG, "+++ TimeoutThread vor sleep(1000) mit mSekunden=" + sendDataSekunden);
				
					if ( ! warteAufSensor) {
						setDruckStatusAndCallAllHandlers(druckStatus);
						this.cancel();
					}
					
				} else if (warteAufSensor) {
										
					// JA, es ist die letzte Ausführung und es wird noch auf den Sensor gewartet
					SyteriaLogger.getLogger().d(mTAG, "+++ TimeoutThread Fehlermeldung" );
					setDruckStatusAndCallAllHandlers(8);
					this.cancel();
				}
			} else {
				SyteriaLogger.getLogger().d(mTAG, "+++ TimerTask SendDataTimeout aufgerufen, trotz Canceled, Sekunden-Stand: " + this.sendDataSekunden + 
									"; TimeoutSekunden: " + this.timeoutSekunden );
			}
		}
	}
		
	public byte[] getSensorCommand() {
		return sensorCommand;
	}

	public void disconnectPrinter() {

		mPrintService.stop();

		setWoosimStatus(BluetoothConnectionStatus.woosimNichtConnected);
	}

	public BluetoothConnectionStatus getWoosimStatus() {
		return printerStatus;
	}

	private void setWoosimStatus(BluetoothConnectionStatus status) {
		this.printerStatus = status;

		// Weitergeben an alle potentiellen connectionStatusListener
		for (PrinterStatusListener bluetoothListener : getResultSnapshot()) {
			bluetoothListener.bluetoothConnectionStatus(status);
		}
		
	}

	public int initPrinter(boolean dontShowWarning)  {

		// IMMER eine Initalisierung an den Drucker senden
		if ( ( dontShowWarning ) && ( mPrintService.getState() != STATE_CONNECTED ) ) {
			setWoosimStatus(BluetoothConnectionStatus.woosimNichtConnected);
		}

		return sendData(WoosimCmd.initPrinter());
	}

	private int sendData(byte[] data) {

		// 1 means the data was handed to the service. The service still drops it if the state
		// changed in between. 4 means not connected or empty data.
		if ( ( mPrintService.getState() == STATE_CONNECTED ) && ( data.length > 0)) {
			mPrintService.write(data);
			druckStatus = 1;
		} else {
			druckStatus = 4;
		}

		return druckStatus;
	}

	private byte[] getByteFromObject(byte[] printData) {
		byte[] data2 = new byte[printData.length];
		System.arraycopy(printData, 0, data2, 0, printData.length);
		
		
		return data2;
	}

	public int getPuffergroesse() {
		return MAXIMALE_PUFFERGROESSE;
	}
	


	private WoosimServer(Context context) {

		SyteriaFactory syteriaFactory =SyteriaFactory.getInstance();
		// Without an SyteriaFactory instance the constructor returns early and leaves resultHandler,
		// myTimer and mPrintService null. getInstance still keeps this object.
		if ( syteriaFactory == null) {
			return;
		}
		mTAG  = syteriaFactory.TAG() + "_WoosimServer";
		
		this.mAdapter = null;
		this.resultHandler = Collections.synchronizedSet( new HashSet<PrinterStatusListener>());
		this.bluetoothStatus = 1;
		this.printerStatus = BluetoothConnectionStatus.unbekannt;
		this.druckStatus = 0;

		this.appcontext = context;
		
		// Timer for the send timeout tasks
		myTimer = new Timer("WoosimServerTimer");

		// Get the BLUETOOTH adapter
		setBluetoothAdapter();
		
		// Created after the adapter lookup because the service keeps its own adapter reference. A
		// later setBluetoothAdapter() call does not change that copy.
		mPrintService = new BluetoothPrintService(this, this.mAdapter);
	}

	public void setBluetoothAdapter() {

		BluetoothManager bluetoothManager = (BluetoothManager) appcontext.getSystemService(Context.BLUETOOTH_SERVICE);
		this.mAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * The context from the first call is kept, and later arguments are ignored.
	 */
	public static WoosimServer getInstance(Context appContext){
		if (instance==null){
			instance=new WoosimServer( appContext);
		}
		return instance;
	}
	
	public void add(PrinterStatusListener printViewHandler){
		resultHandler.add(printViewHandler);
	}
	
	public void remove(PrinterStatusListener printViewHandler){
		resultHandler.remove(printViewHandler);
	}

	public void setResultHandler(PrintResultListener resultHandlerPrintout) {
		this.resultHandlerPrintout = resultHandlerPrintout;
	}

	private void ConnectPrintertoWoosim(int wert) {}

	public int getDruckStatus() {
		return this.druckStatus;
	}
	
	/**
	 * Evaluates the status byte returned by the paper sensor:
	 * bit 0 set = no paper, bit 1 set = cover open.
	 */
	private static class WoosimBitset {

		boolean paperOk, coverOk;
		public WoosimBitset(int bit)	{
			// Example: reply byte 0x03 gives paperOk false and coverOk false. 0x02 gives paper
			// present, cover open.
			this.paperOk = ((bit & 0x01) == 0);
			this.coverOk = ((bit & 0x02) == 0);
		}
		
		@Override
		public String toString() {
			return this.getClass().getSimpleName() + ": PapierOk=" + this.paperOk + "; KlappeOk=" + this.coverOk;
		}
	}


	private static class BluetoothMessageHandler extends Handler {

		private final WoosimServer server;
		private byte[] gelesen=null;
		public BluetoothMessageHandler(WoosimServer server) {
			// Bound to the main looper. handleMessage, the listener calls and the reconnect below
			// therefore run on the main thread, while the messages are posted from the connect and
			// connected threads.
			super(Looper.getMainLooper());
			this.server=server;
		}
		
		@Override
		public void handleMessage(Message msg) {

			// Every message, including connection status messages, cancels the current timeout
			// task. Once any message arrives, a pending sensor timeout no longer reports 8.
			if (server.timerTask != null) server.timerTask.cancel();
			
			switch (msg.what) {
			case MESSAGE_DEVICE_NAME:
				break;
			case MESSAGE_BLUETOOTH_STATUS:
				
				BluetoothConnectionStatus connectionStatus = BluetoothConnectionStatus.valueOf(msg.getData().getString(BLUETOOTH_STATUS));

				server.setWoosimStatus(connectionStatus);
				break;
				
			case MESSAGE_READ:
				
				SyteriaLogger.getLogger().d(mTAG, "handleMessage MESSAGE_READ mit arg1= " + msg.arg1 + "; arg2=" + msg.arg2 + "; obj="  + msg.obj);
				
				if (msg.obj != null) {

					this.gelesen=null;
					this.gelesen=server.getByteFromObject((byte[]) msg.obj);
	
					final StringBuilder builder = new StringBuilder();
					for (byte b : gelesen) builder.append(b).append(" ");	
					// Only the first reply byte is evaluated, with bit 0 for paper and bit 1 for
					// the cover.
					WoosimBitset wb = new WoosimBitset( gelesen[0] );
					SyteriaLogger.getLogger().d(mTAG, "Antwort gelesen - Länge= " + this.gelesen.length + " content=" + builder + "; "+wb);
	
					// The reply is only evaluated while a sensor query is outstanding. Any other
					// read is only logged.
					if (server. warteAufSensor) {
						server.warteAufSensor = false;
						
						server.timerTask.cancel();
						
						if (this.gelesen.length >= 1) {
							// Antwort vorhanden, weiter auswerten
						} else {
							setFehlerStatus();
							break;
						}
						
						// Codes sent to resultHandlerPrintout: 1 when paper and cover are fine, 5
						// when paper is missing, 9 when only the cover is open. The paper check
						// wins when both fail.
						if (wb.coverOk && wb.paperOk)	{

							server.resultHandlerPrintout.onDruckStatus(1);
							
						}
						else {
							// Es liegt ein "Lade"-Fehler vor: Deckel noch offen oder kein Papier
							if(!wb.paperOk)	server.resultHandlerPrintout.onDruckStatus(5);
							else server.resultHandlerPrintout.onDruckStatus(9);
							
							// "Reconnecten":
							
							server.connectPrinterViaExistingBluetoothConnection();

							BluetoothConnectionStatus status = server.connectPrinter();
						
							int druckstatus=server.initPrinter(true);
						
							server.setWoosimStatus(status);	
							
							server.setDruckStatusAndCallAllHandlers(druckstatus);
						
						}	
					}
				}
				
				break;
			default:
				SyteriaLogger.getLogger().d(mTAG,"handleMessage MESSAGE_READ - UNBEKANNT msg.what= " + msg.what );
				
			}
		}
		
		private void setFehlerStatus() {
			// Order of the error codes: 6 when Bluetooth is not usable (status other than 3), 7
			// when the printer connection is not established, otherwise 4.
			if (server.getBluetoothStatus() != 3 ) {
				server.resultHandlerPrintout.onDruckStatus(6);
				server.druckStatus = 6;
			} else if (server.getWoosimStatus() != BluetoothConnectionStatus.woosimConnectionErfolgreich ){
				server.resultHandlerPrintout.onDruckStatus(7);
				server.druckStatus = 7;
			} else {
				server.resultHandlerPrintout.onDruckStatus(4);
				server.druckStatus = 4;
			}			
		}
	}

}
