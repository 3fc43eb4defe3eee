package milator.aissupport;

import pelnerex.util.function.Consumer;

import dk.dma.ais.message.AisMessage;
import dk.alrorio.ais.reader.AisReader;
import dk.alrorio.ais.reader.AisReaderDelegate;
import dk.alrorio.ais.reader.AisReaders;

import java.util.Vector;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.Sentence;

import milator.storage.TrackStorePreferences;
import milator.util.Dbg;

/** Singleton class to create, maintain and manage connection to the AIS server
 */
class NmeaConnectionManager implements Consumer<AisMessage>, AisReaderDelegate
{
    /**
     * Callbacks fanned out to every registered listener, mirroring the reader delegate calls plus
     * parsed non-AIS sentences.
     */
    interface NmeaConnectionManagerDelegate 
    {
        void connectionError(boolean firstAttempt, String message);
        void connectionSuccessful(boolean firstAttempt);
        void readerIsAlive();
        void handleAisMessage(AisMessage aisMessage);
        void handleNonAisMessage(Sentence sentence);
    }
    private static NmeaConnectionManager s_nmeaconnmanager  = null;

    private Vector _listenersV = null;

    AisReader _reader  = null;

    private boolean               _connected = false;

    /**
     * The first listener opens the shared connection. Later listeners get
     * connectionSuccessful(true) at once only if a connection is already up, since the reader will
     * not report it again.
     */
    public synchronized void addListener (NmeaConnectionManagerDelegate  delegate)
    {
	boolean isfirst =true;
	if (_listenersV == null) {
	    _listenersV = new Vector();
	}
	_listenersV.addElement(delegate);
	int sz = _listenersV.size();
	// Size is checked after adding, so a delegate added twice still counts toward the size and
	// needs two removals.
	if (sz != 1) {
	    isfirst = false;
	}
	if (isfirst) {
	    // This will distribute connection state, either success or
	    // error, to all the listeners, it will also distribute messages.
	    startAisConnection ();
	} else {
	    if (_connected) {
		delegate.connectionSuccessful(true);
	    }
	}

    } // public synchronized void addListener (NmeaConnectionManagerDelegate  delegate)

    /**
     * Closing happens only when exactly one listener was registered before removal. That holds
     * even if the passed delegate was not the registered one, so the connection can be ended while
     * a listener remains.
     */
    public synchronized void removeListener (
		    NmeaConnectionManagerDelegate  delegate)
    {
	boolean islast = false;
	if ((_listenersV != null) && (_listenersV.size() == 1)) {
	    islast =true;
	}
	
	if (_listenersV != null) {
	    _listenersV.remove(delegate);
	}
	if (islast) {
	    endAisConnection();
	}
    } // public synchronized void removeListener (NmeaConnectionManagerDelegate delegate)

    /**
     * These distribute methods hold the manager lock while calling each listener, so a listener
     * calling back into add or remove on another thread will wait for the loop to finish.
     */
    private synchronized void distributeConnectionError(boolean firstAttempt, String message)
    {
	if (_listenersV != null) {
	    int sz = _listenersV.size();
	    for (int i=0; i < sz; ++i) {
		NmeaConnectionManagerDelegate  delegate = (NmeaConnectionManagerDelegate)_listenersV.elementAt(i);
		delegate.connectionError(firstAttempt, message);
	    }
	}
    } // private synchronized void distributeConnectionError(boolean firstAttempt, String message)

    private synchronized void distributeConnectionSuccessful(boolean firstAttempt)
    {
	if (_listenersV != null) {
	    int sz = _listenersV.size();
	    for (int i=0; i < sz; ++i) {
		NmeaConnectionManagerDelegate  delegate = (NmeaConnectionManagerDelegate)_listenersV.elementAt(i);
		delegate.connectionSuccessful(firstAttempt);
	    }
	}
    } // private synchronized void distributeConnectionSuccessful(boolean firstAttempt)
    private synchronized void distributeReaderIsAlive()
    {
	if (_listenersV != null) {
	    int sz = _listenersV.size();
	    for (int i=0; i < sz; ++i) {
		NmeaConnectionManagerDelegate  delegate = (NmeaConnectionManagerDelegate)_listenersV.elementAt(i);
		delegate.readerIsAlive();
	    }
	}
    } // private synchronized void distributeReaderIsAlive()
    private synchronized void distributeHandleAisMessage(AisMessage aisMessage)
    {
	if (_listenersV != null) {
	    int sz = _listenersV.size();
	    for (int i=0; i < sz; ++i) {
		NmeaConnectionManagerDelegate  delegate = (NmeaConnectionManagerDelegate)_listenersV.elementAt(i);
		delegate.handleAisMessage(aisMessage);
	    }
	}
    } // private synchronized void distributeHandleAisMessage(AisMessage aisMessage)
    private synchronized void distributeHandleNonAisMessage(Sentence sentence)
    {
	if (_listenersV != null) {
	    int sz = _listenersV.size();
	    for (int i=0; i < sz; ++i) {
		NmeaConnectionManagerDelegate  delegate = (NmeaConnectionManagerDelegate)_listenersV.elementAt(i);
		delegate.handleNonAisMessage(sentence);
	    }
	}
    } // private synchronized void distributeHandleNonAisMessage(Sentence sentence)

    /**
     * Only one reader exists at a time; a non-null _reader means a start has already happened,
     * whether or not it connected.
     */
    private void startAisConnection() 
    {
	if (_reader != null) {
	    // Already connected
	    Dbg.println("Already connected to AIS Server.");
	    return;
	}
	// Reset here because success arrives later through the connectionSuccessful callback from the
	// reader thread.
	_connected = false;

	AisReader reader;
	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	int linkType = prefs.getNmeaLinkType();
	int port = prefs.getAisPort();
	try {
	    if (linkType == NmeaConnectionConsts.TCP) {
		String hostname = prefs.getAisHostName();
		reader = AisReaders.createReader(hostname, port);
	    } else if (linkType == NmeaConnectionConsts.UDP) {
		// UDP listens on the port only, so the preferred host name is ignored.
		reader = AisReaders.createUdpReader(null,  port);
	    } else {
		// An unknown link type leaves _reader null and tells no listener, so the next first
		// listener tries again.
		Dbg.println("Should be IllegaleStateException");
		return;
	    }
	} catch (Exception ex) {
	    String message =   "Error ocurred creating AisReader. Please check the IP Address and port number." + ex.toString();
	    distributeConnectionError(true,  message);
	    return;
	}

	// Handlers are registered before start so no early message or state callback is lost.
	_reader = reader;
	reader.registerHandler(this);
	reader.registerDelegate(this);
	reader.start();

    } // startAisConnection

    /**
     * The reader is dropped even if stopping throws, so a later start creates a fresh one.
     */
    private void endAisConnection() 
    {
	try {
	    _connected = false;
	    _reader.stopReader();
	} catch (Exception ex) {
	  // Do nothing. Do not have a specific action to take if error shuttingdown
	}
	_reader = null;

    } // Shudown AIS

    // Consumer<AisMessage>
    @Override
    public void accept(AisMessage aisMessage)
    {
	distributeHandleAisMessage(aisMessage);
    }

    // AisReaderDelegate service calls
    @Override
    public void connectionError(boolean firstAttempt, String message)
    {
	// Called from the reader, so _connected reflects the latest reader state that new listeners
	// see.
	_connected = false;
	distributeConnectionError(firstAttempt, message);
    }

    @Override
    public void connectionSuccessful(boolean firstAttempt)
    {
	_connected = true;

	distributeConnectionSuccessful(firstAttempt);
    }

    @Override
    public void readerIsAlive()
    {
	// This is really meant to just check if the client is alive
	// clean up client side resources if it goes dead.
	distributeReaderIsAlive();
    }


    /**
     * Sentences the AIS reader cannot handle are parsed as ordinary NMEA. Parse failures are
     * logged and dropped so one bad line does not stop the stream.
     */
    @Override
    public void unhandledMessage(String nmea)
    {
	Dbg.println(nmea);
	try {
	    SentenceFactory factory = SentenceFactory.getInstance();
	    Sentence sentence = factory.createParser(nmea);
	    if (sentence != null) {
		distributeHandleNonAisMessage(sentence);
	    }
	} catch (IllegalArgumentException ex) {
	    // The talker id maybe not handled
	    Dbg.println("Error parsing" + ex.toString());
	} catch (IllegalStateException ex) {
	    // Not a NMEA sentence
	    Dbg.println("Error parsing" + ex.toString());
	} catch (Exception ex) {
	    // Uknwon parsing error
	    Dbg.println("Error parsing" +  ex.toString());
	}
    }

    /**
     * Lazy creation is not synchronized; concurrent first calls could each build an instance.
     */
    public static NmeaConnectionManager getInstance()
    {
	if (s_nmeaconnmanager == null) {
	    s_nmeaconnmanager = new NmeaConnectionManager();
	}
	return s_nmeaconnmanager;
    }
} // class NmeaConnectionManager implements Consumer<AisMessage>, AisReaderDelegate
