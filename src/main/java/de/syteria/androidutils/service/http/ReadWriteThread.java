/*
 * Sends one XML request over an already open socket and reads the reply into a
 * ResponseObjectPruefer, which parses it as characters arrive. run checks its preconditions,
 * writes the whole message through doWrite, and reads through doRead until the parsed data reports
 * completion. It then runs the response check, fires Prop_RESPONSE_READY, optionally hands the
 * data to a TelegrammToFileManager and sets a final ThreadState. Progress and connection changes
 * go out through one PropertyChangeSupport, so listeners must be registered before run starts to
 * see them. setClosed may be called from another thread to close the socket and end a blocked read
 * with an IOException.
 */
package de.syteria.androidutils.service.http;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.http.ResponseObjectPruefer;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Calendar;

import static de.syteria.androidutils.service.http.ThreadState.*;

/**
 * Klasse ist für das tatsächlich lesen/schreiben verantwortlich, kann vom ES-MobilTelegrammAdapter eingesetzt werden um diese Tätigkeiten in einem neuen Thread auszuführen.
 */
public class ReadWriteThread implements Runnable
{
    /**
     * Source of instance ids: each constructor call takes the current value and then increments
     * it, so the first instance gets id 0.
     */
    private static int staticIdCounter = 0;

    /**
     * Set through setFileManager; while it is null nothing is stored, whatever storeTelegramms
     * says.
     */
    private TelegrammToFileManager tfm;
    /** Speicherzeit wann Sendung aufgesetzt wurde */
    private long timestampSendung = -1;

    /**
     * Fired at most once, when the header is complete, with the parsed content length as the new
     * value.
     */
    public static final String Prop_ContentLength_Ready = "Content Length is known";
    /**
     * Fired with the previous and current content lengths as reads add data, and once more when
     * the data is complete.
     */
    public static final String Prop_ContentChanged = "Bytes empfangen, content geändert.";
    /**
     * Fired from false to true after the response check in run has seen the final data.
     */
    public static final String Prop_RESPONSE_READY = ResponseObjectPruefer.class.getCanonicalName()+"_READY";

    /**
     * Number of chars asked for per read; the reader decodes the stream, so these are chars, not
     * bytes.
     */
    private static final int BUFFERSIZE = 1024;

    /**
     * Moves forward through ThreadState as run advances; read from outside through getThreadState.
     */
    private int state = NOTSTARTED_YET;
    private int conState = SocketConnectionState.PENDING;        //connected, not connected
    private final int id;
    private final AnfrageTyp typ;
    /**
     * After the header is seen, holds the length of getCurrentContent and serves as the old value
     * of the next Prop_ContentChanged event.
     */
    private int contentLengthReceived = -1; // -1 = nie benutzt, < 0 invalid

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean storeTelegramms = false;
    private final ESMProtokoll protokoll;
    private final String currentXMLMessage;
    /**
     * Set only by setClosed; run checks it before starting and again when judging whether the
     * answer is complete.
     */
    private boolean closed;
    private final ResponseObjectPruefer response; //Was this connection sends and to receive the answer
    private final Socket sock;

    /**
     * Konstruktor
     * @param xmlmessage        Anfrage für Server als die tatsächliche XML Datei
     * @param roPruefer         Enthält Logik die Antwort zu strukturieren
     * @param sock
     * @param typ               Für Identifikation
     */
    public ReadWriteThread(final String xmlmessage, final ResponseObjectPruefer roPruefer, Socket sock, AnfrageTyp typ)
    {
        this.protokoll = SyteriaFactory.getInstance().getProtokoll();
        this.currentXMLMessage = xmlmessage;
        this.response = roPruefer;
        this.id = staticIdCounter++;
        this.typ = typ;
        closed = false;
        this.sock = sock;
    }

    @Override
    public void run()
    {
        StringBuilder requestStringBuilder = new StringBuilder();
        // This names the thread that runs the task, e.g. "ReadWriteThread #0 #typ".
        Thread.currentThread().setName(this.getClass().getSimpleName() + " #" +id+ " #"+typ);
        state = RUNNING;
        // When the task was closed, has no message or has no socket, nothing is sent and no event
        // is fired; only the state becomes STOPPED_UNHEALTHY.
        if (closed || currentXMLMessage == null || currentXMLMessage.isEmpty() || sock == null)
        {
            state = STOPPED_UNHEALTHY;
        }
        else
        {
            // Only the part before the first line break is logged, so a multi-line message shows
            // just its first line.
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), this.getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "Auftrag ausführung #"+id+": \n"+ (currentXMLMessage.indexOf("\n") < 0 ? currentXMLMessage : currentXMLMessage.substring(0, currentXMLMessage.indexOf("\n"))), ESMProtokoll.Typ.MELDUNG, null);

            // The id lets stored files and listeners match the response to this task.
            response.setId(id); //set ID to have object of this request

            try
            {
                final OutputStream outputstream = sock.getOutputStream();
                boolean streamOpen = true;
                // state was set to RUNNING just above, and threadStateToString of any RUNNING
                // state starts with "RUNNING", so here only an interrupt skips sending and
                // reading.
                if (!Thread.currentThread().isInterrupted() && threadStateToString(state).startsWith(threadStateToString(RUNNING)))
                {
                    //ab hier: wirklich am sende und empangslauf
                    state = RUNNING_SENDING;
                    response.setRequestString(currentXMLMessage);
                    // On interrupt, return before anything is written; no Prop_RESPONSE_READY
                    // event follows.
                    if (checkAndHandleInterruption()) return;
                    // Read by toString to show when sending began.
                    timestampSendung = ESMFormat.now().getTimeInMillis();
                    /*
                     * Sende und Empfangsarbeit
                     */
                    doWrite(outputstream);
                    // CONNECTED is reached only when the write and flush did not throw; a write
                    // failure goes to the outer catch, which sets FAILED instead.
                    setConState(SocketConnectionState.CONNECTED);
                    if (!Thread.currentThread().isInterrupted())
                    {
                        /*
                         * Ab hier READING
                         */
                        state = RUNNING_READING;
                        try
                        {
                            final InputStream inputStream = sock.getInputStream();
                            doRead(inputStream);
                        }
                        catch (IOException e)
                        {
                            // Covers both the server ending the stream, which doRead turns into an
                            // IOException, and a socket closed through setClosed; streamOpen false
                            // then makes the check below fail the run unless the data is already
                            // complete.
                            protokoll.write(ESMProtokoll.Stufe.LEVEL2, ESMSocket.class, getClass().getSimpleName() + "_doInBackground()", ESMProtokoll.Kenn.PROG, "#" + id + ": Fehler Bei Datenempfang, Empfangen: " + response.fullResponseString, ESMProtokoll.Typ.FEHLER, e);
                            response.setException(e);
                            setConState(SocketConnectionState.FAILED);
                            streamOpen = false;
                        }
                    }
                    else if( ! response.getData().isComplete() )
                    {
                        // Interrupted right after the write with incomplete data: return without
                        // running the response check.
                        if (checkAndHandleInterruption()) return;
                    }
                } //if !thread.isInterrupted

                //set state first:
                state = RUNNING_RESPONSE_HANDLER;
                // Order: mark done, run the final check, then notify listeners so they find the
                // checked response; storing comes after the event.
                response.setDone(true);
                response.checkRequest(requestStringBuilder);
                pcs.firePropertyChange(Prop_RESPONSE_READY, false, true);
                storeTelegrammIfConfigured();
                // The run fails only when the data is incomplete and one of these holds: a read
                // error, nothing received at all, an interrupt, or setClosed. For example, data
                // already complete when setClosed runs still ends FINISCHED.
                if( ! response.getData().isComplete()
                            && ( ! streamOpen
                            || response.fullResponseString.toString().isEmpty()
                            || Thread.currentThread().isInterrupted()
                            || closed)
                   )
                {
                    //Antwort war nicht vollständig.
                    setConState(SocketConnectionState.FAILED);
                    state = STOPPED_UNHEALTHY;
                }
                else
                {
                    state = FINISCHED;
                }

            }
            catch (Exception e)
            {
                // Catches failures of getOutputStream, the write and the response check. state is
                // not changed here, so it keeps the phase reached, for example RUNNING_SENDING
                // when the write fails.
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, ReadWriteThread.class, "doInBackground", ESMProtokoll.Kenn.PROG, "#" + id + ": Exception:" + e.getLocalizedMessage(), ESMProtokoll.Typ.FEHLER, e);
                response.setException(e);
                setConState(SocketConnectionState.FAILED);
            }
        }
    }

    @ThreadState
    public static String threadStateToString(final int threadstate)
    {
        // Maps a ThreadState value to its constant name; any other value gives "?". run uses it
        // for a prefix test on "RUNNING".
        switch (threadstate)
        {
            case NOTSTARTED_YET: return "NOTSTARTED_YET";
            case RUNNING: return "RUNNING";
            case RUNNING_SENDING: return "RUNNING_SENDING";
            case RUNNING_READING: return "RUNNING_READING";
            case RUNNING_FINISHED_READING: return "RUNNING_FINISHED_READING";
            case RUNNING_RESPONSE_HANDLER: return "RUNNING_RESPONSE_HANDLER";
            case TIMEOUT: return "TIMEOUT";
            case STOPPED_UNHEALTHY: return "STOPPED_UNHEALTHY";
            case FINISCHED: return "FINISCHED";
            default: return "?";
        }
    }

    /**
     * If the thread is interrupted, set state to {@link ThreadState#STOPPED_UNHEALTHY}
     * and the connection state to {@link SocketConnectionState#FAILED}.
     *
     * @return true if interruption has been detected. Otherwise false.
     */
    private boolean checkAndHandleInterruption()
    {
        // isInterrupted does not clear the flag, so the return below normally repeats the result
        // of this test.
        if (Thread.currentThread().isInterrupted())
        {
            state = STOPPED_UNHEALTHY;
            setConState(SocketConnectionState.FAILED);
        }
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Schreibe die Anfrage in den Stream
     * @param out                   je nach dem ob HTTP/HTTPs dann verschiedene Streams
     */
    private void doWrite(final OutputStream out) throws IOException {
        // The whole message is encoded at once with the factory charset; doRead decodes the reply
        // with the same charset.
        out.write(currentXMLMessage.getBytes(getCharset()));

        // flush pushes buffered bytes to the server before run starts waiting for the reply.
        out.flush();
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), ESMProtokoll.Kenn.PROG, "#"+id+"... fertig. Used Charset: " + getCharset().displayName(), ESMProtokoll.Typ.MELDUNG, null);
    }

    /**
     * Main headle Lesen tätigkeit.
     * Steuere lesen mit {@link #pcs}, liefer als Objekt {@link #response}
     *
     * @param in inputstream
     * @throws IOException
     */
    private void doRead(final InputStream in) throws IOException
    {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, getCharset().displayName()));
        // Starts as the builder's capacity. Whenever the length differs from it, the log below
        // reports the change, and from then on the value tracks the length.
        int previousCapacity = response.fullResponseString.capacity();
        final char[] buffer = new char[BUFFERSIZE];

        // Scratch builder handed to every checkRequest call in this read; it is separate from the
        // one run passes to the final check.
        final StringBuilder requestStringBuilder = new StringBuilder();
        // The first read skips the completeness test and happens only when the parsed data carries
        // no error text yet; it blocks until at least one char arrives.
        if  (response.getData().getFehlerText() == null
                || response.getData().getFehlerText().isEmpty() //kein Fehler geworfen beim Senden des Strings
            )
        {
            int bytesReceived = reader.read(buffer, 0, BUFFERSIZE);
            response.fullResponseString.append(new String(buffer, 0, bytesReceived));
            response.checkRequest(requestStringBuilder);
        }
        // The loop ends on interruption, once the parsed data is complete, or with an IOException
        // when the stream ends. A blocked read
        // is not woken by interruption. Closing the socket through setClosed makes it throw an
        // IOException instead.
        while ((!Thread.currentThread().isInterrupted()) && ! response.getData().isComplete())
        {
            if( ! response.getData().isComplete())
            {
                final int bytesReceived = reader.read(buffer, 0, BUFFERSIZE);
                // A read of zero chars changes nothing, and the loop tries again.
                if (bytesReceived > 0)
                {
                    response.fullResponseString.append(new String(buffer, 0, bytesReceived));
                    response.checkRequest(requestStringBuilder);
                    final ResponseObject requestCrawler = response.getData();

                    // This runs once the header is complete, e.g. length 5000 grows the capacity
                    // to at least 5200. After that contentLengthReceived is no longer -1, so
                    // Prop_ContentLength_Ready fires at most once.
                    if (requestCrawler.isHeaderComplete() && contentLengthReceived < 0)
                    {
                        response.fullResponseString.ensureCapacity(requestCrawler.getContentLength() +200);
                        final int kl = response.getData().getContentLength();
                        // From here contentLengthReceived is at least 0, which enables the change
                        // event below in this same pass. That first event carries equal old and
                        // new values, and PropertyChangeSupport does not fire int events whose
                        // values are equal.
                        contentLengthReceived = response.getCurrentContent().length();
                        pcs.firePropertyChange(Prop_ContentLength_Ready, -1, kl);
                    }
                    if (previousCapacity != response.fullResponseString.length())
                    {
                        String msg = requestCrawler.getId() + "#: CAPACITY CHANGED! old=" + previousCapacity + "; new=" + response.fullResponseString.length() + " (" + getClass().getSimpleName() + ".doRead())";
                        protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), ESMProtokoll.Kenn.PROG, msg, ESMProtokoll.Typ.MELDUNG, null);
                        previousCapacity = response.fullResponseString.length();
                    }
                    //----------- Feuer notficaton wenn Header da war und current content geändert
                    if (contentLengthReceived >= 0)
                    {
                        // For example, content grown from 120 to 1144 chars fires
                        // Prop_ContentChanged with 120 and 1144.
                        final int lastLength = contentLengthReceived;
                        contentLengthReceived = response.getCurrentContent().length();
                        pcs.firePropertyChange(Prop_ContentChanged, lastLength, contentLengthReceived);
                    }
                }
                else if (bytesReceived < 0)
                {
                    // End of stream before the data is complete; run catches this and marks the
                    // connection FAILED.
                    throw new IOException("#" + id + ": Verbindung vom Server beendet");
                }
            }
        }
        if(response.getData().isComplete())
        {
            // The final event uses the parsed content length as its new value, so listeners see
            // the total.
            pcs.firePropertyChange(Prop_ContentChanged, contentLengthReceived, response.getData().getContentLength());
        }
        else
        {
            // Reached only after an interrupt, since the loop otherwise ends with complete data or
            // an exception.
            protokoll.write(ESMProtokoll.Stufe.IMMER, ESMSocket.class, getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "Abgebrochen weil ThreadStatus = " + Thread.currentThread().getState(), ESMProtokoll.Typ.MELDUNG, null);
        }
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, ESMSocket.class, getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "#"+id+": Empfangen...", ESMProtokoll.Typ.MELDUNG, null);
        // run overwrites this with RUNNING_RESPONSE_HANDLER right after doRead returns, so
        // RUNNING_FINISHED_READING is visible only briefly.
        if(state == RUNNING_READING)
        {
            if ( ! Thread.currentThread().isInterrupted())
                state = RUNNING_FINISHED_READING;
            else
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, ESMSocket.class, getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "Status nicht geändert da Thread interrupted", ESMProtokoll.Typ.MELDUNG, null);
        }
    }

    private void storeTelegrammIfConfigured()
    {
        /**
         * Wenn gewünscht dann speichere Komplette Antwort und Struktur
         */
        if (storeTelegramms && tfm != null)
        {
            try
            {
                tfm.storeTelegramm(response.getData());
            }
            catch (Exception e)
            {
                //TODO: Exception verarbeiten... oder nicht. Ist ja 'nur' debug
            }
        }
    }

    private Charset getCharset()
    {
        // Looked up on every call, so doWrite and doRead each ask the factory.
        return SyteriaFactory.getInstance().getCharset();
    }

    @Override
    public String toString()
    {
        final String retval;
        // timestampSendung is -1 until sending starts, which shows as one millisecond before the
        // epoch. The interrupt flag reported is that of the thread calling toString.
        Calendar sendeZeitpunkt = ESMFormat.now();
        sendeZeitpunkt.setTimeInMillis(timestampSendung);
        retval = "#" + id  + " isRunning since "  + ESMFormat.vdvZeit(sendeZeitpunkt) + " and isInterrupted=" + Thread.currentThread().isInterrupted() ;
        return retval;
    }

    /**
     * Setzt wert und feuert Property Event
     * @param newValue wie zu setzen
     */
    private void setConState(final @SocketConnectionState int newValue)
    {
        // Listeners get the "SocketConnectionState" event only when the value changes, since equal
        // int values are not fired; for example, FAILED set twice notifies once.
        int old = conState;
        conState = newValue;
        pcs.firePropertyChange("SocketConnectionState", old, newValue);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    public void setStoreTelegramms(final boolean store)
    {
        this.storeTelegramms = store;
    }

    public void setFileManager(final TelegrammToFileManager tfmm)
    {
        tfm = tfmm;
    }

    public void setClosed()
    {
        // closed is set before the socket closes, so run's final check treats incomplete data as
        // failed; closing also makes a blocked read in doRead throw.
        closed = true;
        try
        {
            sock.close();
        }
        catch (IOException e)
        {
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "setClosed", ESMProtokoll.Kenn.PROG, "Fehler in setClosed!", ESMProtokoll.Typ.FEHLER, e);
        }
    }

    public int getRwId()
    {
        return id;
    }

    public ResponseObject getResponseObject()
    {
        return response.getData();
    }

    /** Einen der "RUNNING"-Static-Variablen */
    public @ThreadState int getThreadState()
    {
        return state;
    }
}
