/*
 * Sends one request over a new socket per call and fills a ResponseObjectPruefer with the answer
 * or with error details. sendRead checks the shared internet status and lets createSocket connect
 * to the server's addresses, IPv4 first. It then runs a ReadWriteThread on a cached pool and waits
 * for it with a bounded Future.get. Listeners on that thread forward download progress to a
 * handler and mark when a parsed response is ready, which also updates the connection timestamps
 * of sender and receiver. Threads in flight are kept in runningThreads so that setClosed can stop
 * them from another thread.
 */
package de.syteria.androidutils.service.http;

import android.net.SSLCertificateSocketFactory;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.fachdienst.VDVCommonImplementation;
import de.syteria.utils.http.DownloadProgressHandler;
import de.syteria.utils.http.ESMFehlerObject;
import de.syteria.utils.http.ESMSender;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.http.ResponseObjectPruefer;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.threads.NameableThreadFactory;
import de.syteria.utils.vbhelper.ByRefObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Das Objekt ESMSocket wird benötigt um einen Request zu stellen,
 * das dabei erforderliche Response-Objekt zu beschreiben und als
 * Quintessenz den Request zu senden und die Status/Fehler-Informationen
 * des benötigten Response-Objekts entsprechend zu setzen.
 */
public class ESMSocket implements ESMSender
{
  // Konstanten
  private static final int          protLen           = 800;
  /**
   * Default timeouts in seconds, used when a caller passes a negative value; sendRead multiplies
   * every timeout by 1000.
   */
  private static final int          TIMEOUT_CONNECT   =  10;
  private static final int          TIMEOUT_SEND      = 300;
  private static final int          TIMEOUT_RECEIVE   = 300;

  /**
   * Handed to each ReadWriteThread when telegram storage is on.
   */
  public TelegrammToFileManager tfm = null;
  private boolean storeTelegramms = false;
  private final ESMProtokoll protokoll;
  private boolean closed;
  /**
   * Copy-on-write so that setClosed can iterate while sendRead calls on other threads add and
   * remove entries.
   */
  private final List<ReadWriteThread> runningThreads = new CopyOnWriteArrayList<>();
  /**
   * Shared with the executor; sendRead sets the next thread name on it right before each submit.
   */
  private final NameableThreadFactory threadFactory = new NameableThreadFactory();
  private final ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
  /**
   * Only its internet flag is read, once per request before connecting.
   */
  private final StatusProperties currentStatus;

  public ESMSocket (StatusProperties currentStatus)
  {
    this.protokoll = SyteriaFactory.getInstance().getProtokoll();
    this.currentStatus = currentStatus;
    closed = false;
  }

  /**
   * Returns NO_Service when the internet status is not GREEN, the createSocket result when
   * connecting fails, GatewayTimeout when the worker neither finished nor failed within the wait,
   * and ok_keinFehler otherwise; the details of the outcome go into rop.
   */
  @Override
  public FehlerEnum sendRead (final AnfrageTyp aTyp, final String server, final int port, int TO_CONNECT, int TO_SEND, int TO_RECEIVE, String request, final ResponseObjectPruefer rop, final DownloadProgressHandler handler, StringBuilder initError)
  {
    // Initialisierungen
    FehlerEnum retVal = FehlerEnum.ok_keinFehler;
    // A negative value picks the default, so -1 becomes 10 s and then 10000 ms; zero is kept as 0
    // ms, which Socket.connect and setSoTimeout treat as no limit.
    if (TO_CONNECT < 0)
      TO_CONNECT = TIMEOUT_CONNECT;
    TO_CONNECT = TO_CONNECT * 1000;
    if (TO_SEND < 0)
      TO_SEND = TIMEOUT_SEND;
    TO_SEND = TO_SEND * 1000;
    if (TO_RECEIVE < 0)
      TO_RECEIVE = TIMEOUT_RECEIVE;
    TO_RECEIVE = TO_RECEIVE * 1000;
    ReadWriteThread rwThread;
    Socket socket;
    ByRefObject<Socket> aSocket = new ByRefObject<>();
    ReadWriteThreadProgressListener rwprl = null;

    /*
     * Administrative Vorarbeiten:
     * Connectivity prüfen, danach Verbindungsaufbau Socket.
     */
    //Prüfe Connectivity. Beachte das Ergebnis
    if (currentStatus.getInternetStatus() != StatusFlag.GREEN)
      retVal = FehlerEnum.NO_Service;


    // Verbindungsaufbau
    if (retVal == FehlerEnum.ok_keinFehler)
    {
      // A value greater than 0 makes createSocket open an SSL socket, perform the handshake and
      // check the host name.
      int secure_connection = ESMInit.getInstance().isSecure();
      retVal = createSocket(aTyp, server, port, TO_CONNECT, aSocket, initError, secure_connection);
    }

    /*
     * SocketVerbindung mit variablen Parametern für Send- und Receive-Timeout
     * Verwalte die laufenden Verbindungen
     */
    if (retVal == FehlerEnum.ok_keinFehler && aSocket.getObject()!=null && aSocket.getObject().isConnected())
    {
      socket = aSocket.getObject();

      // Timeout-Zeit für Receive in ms!
      try
      {
        // Bounds each blocking read on the socket; if setting it fails, the error is only logged
        // and the request still proceeds.
        socket.setSoTimeout(TO_RECEIVE);
      }
      catch (SocketException e)
      {
        protokoll.write(ESMProtokoll.Stufe.LEVEL1, ESMSocket.class, "sendRead", ESMProtokoll.Kenn.PROG, "Fehler in sendRead!", ESMProtokoll.Typ.FEHLER, e);
      }
      // Thread starten
      rwThread = new ReadWriteThread(request, rop, socket, aTyp);
      // rwprl stays null without a handler, and that null check later decides whether a listener
      // is removed.
      if (handler != null)
        rwprl = connectHandlerToReadwriteThread(rwThread, handler);
      // Interner Listener um zu schauen, ob der Tread die Reponse geparst hat.
      ReadWriteThreadListener antwortVollstaendig = new ReadWriteThreadListener(rwThread);

      // Registered before the thread is submitted, so a ready event fired early is not missed.
      rwThread.addPropertyChangeListener(antwortVollstaendig);

      // The flag is read on every request, so a change made by refreshEsmInitValues applies from
      // the next call.
      if (isStoreAllTelegramms())
      {
        rwThread.setFileManager(tfm);
        rwThread.setStoreTelegramms(true);
      }

      // Stays true only when the wait was interrupted or timed out; together with an unfinished
      // listener it marks the request as timed out.
      boolean retry = true;
      int rwId = rwThread.getRwId();

      // An empty request records a BadRequest in initError and the log, but sending continues.
      doProtokollOfRequest(request, "ESMSocket", "sendRead", rwId, server, port, initError, server, port);

      // Added before submit so that a concurrent setClosed also closes this request.
      runningThreads.add(rwThread);
      long start = ESMFormat.now().getTimeInMillis();
      String rwTname;
        rwTname = rwThread.getClass().getSimpleName() + "_#" + rwThread.getRwId() + "_#Anftage" + aTyp;
      // Set immediately before submit, so this is the pending name when the pool creates a thread
      // for this task.
      threadFactory.setNextThreadName(rwTname);
      Future<?> future = executor.submit(rwThread);
      try{
        // The total wait is send plus receive timeout; with the defaults 300000 + 300000 = 600000
        // ms. A normal return clears retry.
        future.get(TO_RECEIVE+TO_SEND, TimeUnit.MILLISECONDS);
        retry = false;
      } catch (InterruptedException e){
        rop.setException(e);
      }
      catch ( ExecutionException e) {
        protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, "sendRead", ESMProtokoll.Kenn.PROG, "Fehler in sendRead!", ESMProtokoll.Typ.FEHLER, e);

        // A failure inside the worker counts as finished, so no timeout error is produced; the
        // exception only reaches rop.
        rop.setException(e);
        retry = false;
      } catch (TimeoutException e)
      {
        protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, "sendRead", ESMProtokoll.Kenn.PROG, "Timeout in sendRead!", ESMProtokoll.Typ.FEHLER, e);
        // retry stays true; the worker may still be running and is closed right after.
        rop.setException(e);
      }
      // Closed on every outcome, including success.
      rwThread.setClosed();
      long nach = ESMFormat.now().getTimeInMillis();

      // Elapsed time in ms, reported in seconds by integer division, so 65432 ms shows as 65 sek.
      long time = nach - start;

      // Detaches the caller's handler so later events from the thread cannot reach it; the
      // completion listener stays attached.
      if( rwprl != null)
        rwThread.removePropertyChangeListener(rwprl);

      int threadState = rwThread.getThreadState();

      // A response already marked ready counts as done even if the wait itself timed out.
      if (retry && !antwortVollstaendig.isFinished())
      {
        retVal = FehlerEnum.GatewayTimeout;
        // rop receives a BadGateway error object with number 512, while this method returns
        // GatewayTimeout.
        handleSendReadTimeout(rwThread, rop, retVal, time, "ESMSocket", "sendRead", threadState, initError);
      }
      else
      {
        // Request abgeschlossen
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, ESMSocket.class, "sendRead(..)", ESMProtokoll.Kenn.NETZ, "Request #" + rwThread.getRwId() + " abgeschlossen: Send-Receive  Timeout @" + ReadWriteThread.threadStateToString(threadState) + " nach " + time / 1000 + " sek.", ESMProtokoll.Typ.MELDUNG, null);
      }
      // Removed after the wait whatever its outcome, so setClosed only reaches requests still in
      // progress.
      runningThreads.remove(rwThread);
    }
    else
    {
      // Fehlerantwort mit Dummy-Header im Response-Strom hinterlegen
      String datenStrom = ResponseObjectPruefer.addDummyHeader(aTyp, initError.toString(), retVal);
      rop.fullResponseString.setLength(0);
      rop.fullResponseString.append(datenStrom);
    }
    return retVal;
  }

  /**
   * Baue Verbindung auf. Ggf gibt es dazu mehrere mögliche IPs, die versucht werden
   * @param aTyp
   * @param server
   * @param port
   * @param TO_CONNECT
   * @param aSocket
   * @param initError
   * @param isSecure
   * @return Fehlervariable FehlerEnum
   */
  protected FehlerEnum createSocket(AnfrageTyp aTyp, String server, int port, int TO_CONNECT, ByRefObject<Socket> aSocket, StringBuilder initError, int isSecure)
  {
    FehlerEnum retVal = FehlerEnum.ok_keinFehler;
    Socket socket = null;
    boolean successInCreation = false;
    try
    {
      // A name that cannot be resolved throws UnknownHostException, which is handled below as
      // BadGateway.
      InetAddress[] adresses = InetAddress.getAllByName(server);
      // IPv4 addresses go before IPv6 and each family keeps resolver order, so [v6a, v4a, v6b]
      // becomes [v4a, v6a, v6b].
      List<InetAddress> ordered = new ArrayList<>();
      for( InetAddress anAdress : adresses){
        if( anAdress instanceof Inet4Address){
        ordered.add(anAdress);
        }
      }
      for( InetAddress anAdress : adresses){
        if( anAdress instanceof Inet6Address){
          ordered.add(anAdress);
        }
      }
      for (InetAddress anAdress : ordered)
      {
        try
        {
          protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, "ESMSocket", ESMProtokoll.Kenn.NETZ, "Versuche Verbindung zu " + server + " (" + anAdress.getHostAddress() + "):" + port, null);
          // Secure attempts use the default SSLCertificateSocketFactory; all others use the
          // factory from SyteriaFactory.
          SocketFactory sf = isSecure > 0 ? SSLCertificateSocketFactory.getDefault() : SyteriaFactory.getInstance().getSocketFactory();
          socket = sf.createSocket();
          socket.setKeepAlive(false);
          // The connect timeout in ms applies to each address separately, so three unreachable
          // addresses can take up to three times TO_CONNECT.
          socket.connect(new InetSocketAddress(anAdress, port), TO_CONNECT);
          if( isSecure>0){
            SSLSocket sslSocket = (SSLSocket)socket;
            sslSocket.startHandshake();
            // The handshake alone does not check the host name; the default HttpsURLConnection
            // verifier compares the session with server, and on a mismatch the socket is closed
            // and an exception is thrown.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server, sslSocket.getSession()))
            {
              sslSocket.close();
              throw new SSLPeerUnverifiedException("Zertifikat passt nicht zu " + server);
            }
          }
          successInCreation  = true;
          // The first address that connects wins, and the remaining addresses are not tried.
          break;
        }
        catch (IOException ioe)
        {
          // Any IOException, including the unverified-peer exception above and connect timeouts,
          // closes the socket and moves on to the next address.
          successInCreation = false;
          if (socket != null)
          {
            try { socket.close(); } catch (IOException ignored) { }
          }
        }
      }


      // Only the last attempt sets this flag, and it is true only when the loop left through the
      // break.
      if (successInCreation)
      {
        aSocket.setObject(socket);
        protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, "ESMSocket", ESMProtokoll.Kenn.NETZ, "Socket zu " + server + " (" + socket.getInetAddress().getHostAddress() + "): " + socket.getPort() + " erstellt: " + socket.isConnected(), null);
      }
      else
      {
        // Failure on every address and an unknown host both map to BadGateway, with the text
        // written into initError.
        retVal = FehlerEnum.BadGateway;
        ESMFehler.write("ESMSocket", aTyp.toString(), retVal.toString(), retVal + " - " + "Es konnte keine Verbindung zu " + server + ":" + port + " aufgebaut werden!", "Fehler beim Verbindungsaufbau zu " + server + " nach allen Adressversuchen!", 510, initError);
      }
    }
    catch (UnknownHostException uhe)
    {
      retVal = FehlerEnum.BadGateway;
      ESMFehler.write("ESMSocket", aTyp.toString(), retVal.toString(), retVal + " - " + "Host " + server + " nicht gefunden!", "Fehler beim Verbindungsaufbau zu " + server + ": Host nicht gefunden!", 510, initError);
    }
    return retVal;
  }

  /**
   * Returns the listener so that sendRead can detach it after the wait.
   */
  private ReadWriteThreadProgressListener connectHandlerToReadwriteThread(ReadWriteThread rwThread, DownloadProgressHandler handler)
  {
    ReadWriteThreadProgressListener retVal = new ReadWriteThreadProgressListener(handler);
    rwThread.addPropertyChangeListener(retVal);
    return retVal;
  }

  /**
   * True only after setStoreAllTelegramms or refreshEsmInitValues has read the test-display flag
   * as set.
   */
  public boolean isStoreAllTelegramms()
  {
    return storeTelegramms;
  }

  /**
   * Forwards two progress properties of the ReadWriteThread to the handler, casting each new value
   * to Integer, and ignores all other properties; it runs on the thread that fires the event.
   */
  private record ReadWriteThreadProgressListener (DownloadProgressHandler handler) implements PropertyChangeListener{
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      if( evt.getPropertyName().equals("Content Length is known"))
      {
        handler.setExpectedContentLength((Integer)evt.getNewValue());
      }else if( evt.getPropertyName().equals("Bytes empfangen, content ge\u00e4ndert."))
      {
        int currentContentL = (Integer)evt.getNewValue();
        handler.setCurrentContentLength(currentContentL);
      }
    }
  }

  /**
   * Marks completion once the worker reports a ready response; sendRead reads isFinished after the
   * wait to tell a finished answer from a late or missing one.
   */
  private class ReadWriteThreadListener implements PropertyChangeListener
  {
    private final ReadWriteThread aThread;
    /**
     * Written by the event on the worker side and read by the caller after Future.get has
     * returned.
     */
    private boolean finished = false;

    public ReadWriteThreadListener (ReadWriteThread aThread)
    {
      this.aThread = aThread;
    }

    public boolean isFinished()
    {
      return finished;
    }

    public void propertyChange (PropertyChangeEvent evt)
    {

      if(isResponseReady(evt))
      {
        ResponseObject bro = aThread.getResponseObject();
        // Timestamps are updated before finished is set.
        checkResponseSystemAccepted(bro);
        finished = true;
      }
    }

    private boolean isResponseReady(PropertyChangeEvent evt)
    {
      // Both the property name must match and the new value must be Boolean true; an event
      // carrying false leaves finished unchanged.
      return (evt.getPropertyName().equals(ReadWriteThread.Prop_RESPONSE_READY))  && (boolean)evt.getNewValue();
    }
  }

  /**
   * Logge Request
   *
   * @param asBRequest
   * @param className
   * @param methodName
   * @param rwId
   * @param server
   * @param port
   * @param initError
   * @param xserver
   * @param xport
   */
  private void doProtokollOfRequest (final String asBRequest, String className, String methodName, int rwId, String server, int port, StringBuilder initError, String xserver, int xport)
  {
    int reql = asBRequest.length();
    // For an empty request only the BadRequest error and a LEVEL1 log line are written; nothing is
    // logged about the content.
    if (asBRequest.isEmpty())
    {
      // Fehler bei leerer Anfrage
      ESMFehler.write(className, methodName, FehlerEnum.SendRequestVoid.toString(), "BadRequest - RequestVoid", "BadRequest - leere Anfrage", 400, initError);
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, ESMSocket.class, methodName, ESMProtokoll.Kenn.NETZ, "SyncStart(" + rwId + "): leere Anfrage an " + server + ":" + port + "=BadRequest!", ESMProtokoll.Typ.FEHLER, null);
    }
    else
    {
      // Content is logged only when the configured level is at least LEVEL1 by ordinal.
      if (ESMInit.getInstance().getMyProtstufe().ordinal() >= ESMProtokoll.Stufe.LEVEL1.ordinal())
      {
        String wsEllipse = (reql > protLen) ? "..." : "";
        // For binary content only the part before the first blank line is logged, and the binary
        // size is the total minus that header minus the 4 separator characters: 5000 characters
        // with a 300-character header give 4696 bytes.
        if (asBRequest.matches("(?s).*application/octet-stream.*"))
        {
          String[] dazu = asBRequest.split("\r\n\r\n");
          protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, methodName, ESMProtokoll.Kenn.NETZ, "SyncStart(" + rwId + "): " + reql + " Bytes an " + xserver + ":" + xport + "=" + dazu[0] + " (+Bin\u00e4rdatei=" + (reql - dazu[0].length() - 4) + " Bytes)", null);
        }
        else
        {
          // For text requests only the part after the first blank line is logged, cut to 800
          // characters; a body over 800 implies a request over 800, so wsEllipse always adds "..."
          // when the text is cut.
          String htmlLogString = asBRequest.split("\r\n\r\n", 2)[1];
          htmlLogString = (htmlLogString.length() > protLen) ? htmlLogString.substring(0, protLen) + wsEllipse : htmlLogString;
          protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, methodName, ESMProtokoll.Kenn.NETZ, "SyncStart(" + rwId + "): " + reql + " Bytes an " + xserver + ":" + xport + "=" + htmlLogString, null);
        }
      }
    }
  }

  /**
   * Erstelle Fehler-Antwort, Log-Eintrag
   *
   * @param rwThread
   * @param rop
   * @param retVal
   * @param time
   * @param className
   * @param methodName
   * @param threadState
   * @param initError
   */
  private void handleSendReadTimeout (ReadWriteThread rwThread, ResponseObjectPruefer rop, FehlerEnum retVal, long time, String className, String methodName, int threadState, StringBuilder initError)
  {
    // rwThread abgebrochen
    ESMFehler.write(className, methodName, retVal.toString(), "Send-Receive #" + rwThread.getRwId() + " Timeout @" + ReadWriteThread.threadStateToString(threadState), "Timeout beim Senden/Empfangen nach " + time / 1000 + " sek.", 512, initError);
    // Logged at Stufe.IMMER as a warning, together with the thread state and the elapsed seconds.
    protokoll.write(ESMProtokoll.Stufe.IMMER, ESMSocket.class, "sendRead(..)", ESMProtokoll.Kenn.NETZ, "Request abgebrochen: Send-Receive #" + rwThread.getRwId() + " Timeout @" + ReadWriteThread.threadStateToString(threadState) + " nach " + time / 1000 + " sek.", ESMProtokoll.Typ.WARNUNG, null);
    rwThread.setClosed();
    // The error number 512 and BadGateway are fixed here, whatever retVal was passed in.
    rop.setFehler((new ESMFehlerObject.Build()).fehlernummer(512).fehler(FehlerEnum.BadGateway).fehlerText("Ger\u00e4t konnte keine Verbindung zum Server herstellen").build());
  }

  /**
   * Erstelle Fehlermeldung für eine Exception beim Verbindungsaufbau
   *
   * @param aTyp
   * @param server
   * @param e
   * @param port
   * @param TO_CONNECT
   * @param strBuf
   * @return FehlerEnum
   */
  private FehlerEnum handleCreateSocketException (AnfrageTyp aTyp, String server, Exception e, int port, int TO_CONNECT, StringBuilder strBuf)
  {
    // Always yields BadGateway. A handshake failure gets a handshake note; otherwise the connect
    // time in seconds is added when the message contains the millisecond value, so 10000 adds "
    // nach 10 Sekunden", and "timed out" adds a timeout note.
    FehlerEnum retVal;
    String stacktrace = ESMFehler.getRelevantStacktrace(e, ESMSocket.class);
    retVal = FehlerEnum.BadGateway;
    StringBuilder datenstring = new StringBuilder("Fehler beim Verbindungsaufbau zu ");
    datenstring.append(server);
    if (e.toString().contains("SSLHandshake"))
    {
      datenstring.append(" SSL HandShake konnte nicht durchgef\u00fchrt werden");
    }
    else
    {
      // A null localized message makes requireNonNull throw a NullPointerException.
      if (Objects.requireNonNull(e.getLocalizedMessage()).contains(String.valueOf(TO_CONNECT)))
      {
        datenstring.append(" nach ");
        datenstring.append(TO_CONNECT / 1000);
        datenstring.append(" Sekunden");
      }
      if (e.getLocalizedMessage().contains("timed out"))
        datenstring.append(" - Zeit\u00fcberschreitung");
    }
    // Writes the message, the relevant stack trace and the built text into strBuf.
    ESMFehler.write("ESMSocket", aTyp.toString(), retVal.toString(), retVal + " - " + server + ":" + port + " nicht gefunden!" + "\n" + e.getLocalizedMessage() + "\n" + stacktrace, datenstring.toString(), 510, strBuf);
    return retVal;
  }

  /**
   * tfm is kept in every case, but storage is switched on only while ESMInit reports the
   * test-display mode.
   */
  public void setStoreAllTelegramms(TelegrammToFileManager tfm)
  {
    this.tfm = tfm;
    this.storeTelegramms = ESMInit.getInstance().isInTestAnzeige();
  }

  /**
   * Liefert true, solange der Socket nicht geschlossen ist
   * @return boolean
   */
  @Override
  public boolean isAlive()
  {
    // True until setClosed(true) has been called.
    return ! isClosed();
  }


  /**
   * Liefert true, wenn der SocketService geschlossen wird
   * @return boolean
   */
  public boolean isClosed()
  {
    return closed;
  }

  /**
   * Beendet alle laufenden RWTHreads
   * @param closed neuer Status
   */
  public void setClosed(boolean closed)
  {
    // Every running request is closed even when the new value is false.
    this.closed = closed;
    for(ReadWriteThread rwt : runningThreads){
      rwt.setClosed();
    }
  }

  @Override
  public void refreshEsmInitValues()
  {
    // Rereads the test-display flag; tfm is left as it is, so it stays null if
    // setStoreAllTelegramms was never called.
    this.storeTelegramms = ESMInit.getInstance().isInTestAnzeige();
  }

  private void checkResponseSystemAccepted (ResponseObject bro)
  {
    // Sender and receiver are each updated only when non-null and non-empty, both with the
    // response's timestamp.
    if( bro.getSender() != null && ! bro.getSender().isEmpty()){
      VDVCommonImplementation.ESMBasis.setZstDefault(bro.getSender(), bro.getResponseZst());
      protokoll.write(ESMProtokoll.Stufe.LEVEL3, ESMSocket.class, "checkResponseSystemAccepted(...)", ESMProtokoll.Kenn.PROG, "Updated " + bro.getSender() + " Connection-Timestamp", null);
    }
    if( bro.getEmpfaenger() != null && ! bro.getEmpfaenger().isEmpty())
    {
      VDVCommonImplementation.ESMBasis.setZstDefault(bro.getEmpfaenger(), bro.getResponseZst());
      protokoll.write(ESMProtokoll.Stufe.LEVEL3, ESMSocket.class, "checkResponseSystemAccepted(...)", ESMProtokoll.Kenn.PROG, "Updated " + bro.getEmpfaenger() + " Connection-Timestamp", null);
    }
  }

}
