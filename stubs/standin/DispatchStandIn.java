/*
 * Stand-in for the dispatch (comm) server and for the configuration/update ("licence") server.
 * Neither real server can be had here, so this is NOT the real server and does not command any
 * vehicle: it is a small plain-Java program on the loopback interface (127.0.0.1) for tests and
 * tries. It uses no Android and no project classes.
 *
 * One port serves both:
 * - HTTP GET (the terminal's TerminalConfig/Update requests and the APK download): always refused,
 *   status 403 with an <ESMFehler> body, which the terminal reads as a refusal.
 * - HTTP POST (the dispatch server): the hand-built HTTP/1.1 telegrams of the terminal. The answer
 *   is built from the data file (dispatch-data.xml), which is read again for every request.
 *
 * Everything the terminal sends is recorded (received()) and, when run with main(), printed.
 * Use: start(port, dataFile) in a test (port 0 = any free port); or run main [dataFile] [port].
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DispatchStandIn {

	/** One telegram the terminal sent: type (e.g. "VermOK"), VDV server from the path, path, body. */
	public record Received(String type, String server, String path, String body) {}

	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static final DateTimeFormatter VDV = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
	private static final DateTimeFormatter DE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	private record Seen(String content, ZonedDateTime at) {}

	private final ServerSocket serverSocket;
	private final File dataFile;
	private final List<Received> received = new ArrayList<>();
	/** Per order: content last seen in the data file and when; times of the order count from then. */
	private final Map<Integer, Seen> seen = new HashMap<>();
	/** Per order: state last delivered / state confirmed by the terminal (VermOK). */
	private final Map<Integer, String> delivered = new HashMap<>();
	private final Map<Integer, String> confirmed = new HashMap<>();
	private String aboId = "0";
	/** Device that holds the subscription ("" = any); the data file's aboInhaber as last read. */
	private String aboInhaber = "", aboInhaberDatei = "";
	private int authCounter = 0;
	private boolean print = false;

	private DispatchStandIn(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes any free port (see getPort()). */
	public static DispatchStandIn start(int port, File dataFile) throws IOException {
		DispatchStandIn s = new DispatchStandIn(port, dataFile);
		Thread t = new Thread(s::acceptLoop, "DispatchStandIn-" + s.getPort());
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** All telegrams received so far, in order. */
	public synchronized List<Received> received() {
		return new ArrayList<>(received);
	}

	/** Bodies of the telegrams of one type received so far, in order. */
	public synchronized List<String> received(String type) {
		List<String> r = new ArrayList<>();
		for (Received x : received)
			if (x.type().equals(type))
				r.add(x.body());
		return r;
	}

	/** Waits until at least count telegrams of the type arrived (or the time is up); returns their bodies. */
	public synchronized List<String> awaitReceived(String type, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (received(type).size() < count && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return received(type);
	}

	public static void main(String[] args) throws Exception {
		File f = new File(args.length > 0 ? args[0] : "stubs/standin/dispatch-data.xml");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		DispatchStandIn s = start(port, f);
		s.print = true;
		System.out.println("Dispatch stand-in (not the real server) on 127.0.0.1:" + s.getPort() + ", data " + f.getAbsolutePath());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ connection handling

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket c = serverSocket.accept();
				Thread t = new Thread(() -> serve(c), "DispatchStandIn-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket c) {
		try (c) {
			c.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			String head = readHead(in);
			if (head == null)
				return;
			String[] lines = head.split("\r\n");
			String[] start = lines[0].split(" ");
			String target = start.length > 1 ? start[1] : "/";
			// Only Content-Length frames the body here. HTTP/1.1 also allows a chunked
			// Transfer-Encoding, and such a body is read as empty because len stays 0.
			int len = 0;
			for (String l : lines)
				if (l.toLowerCase(Locale.ROOT).startsWith("content-length:"))
					len = Integer.parseInt(l.substring(15).trim());
			String body = new String(in.readNBytes(len), ISO);
			byte[] answer;
			try {
				answer = "POST".equals(start[0]) ? dispatch(target, body) : refuse(target);
			} catch (Exception e) {
				System.err.println("DispatchStandIn: " + e);
				answer = http("500 Internal Server Error", null, esmFehler(500, "Exception", "Stand-in: Datendatei fehlerhaft", e.toString()));
			}
			c.getOutputStream().write(answer);
			c.getOutputStream().flush();
		} catch (Exception e) {
			System.err.println("DispatchStandIn: " + e);
		}
	}

	/** Reads the request line and headers up to the blank line; null if the peer sent nothing. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int n = 0;
		for (int ch; (ch = in.read()) >= 0;) {
			b.write(ch);
			// The head ends only at CR LF CR LF. A head whose lines end in a bare LF, which HTTP
			// lets a recipient accept, is read on until the peer closes or the 30 s timeout hits.
			n = (ch == (n % 2 == 0 ? '\r' : '\n')) ? n + 1 : (ch == '\r' ? 1 : 0);
			if (n == 4)
				return b.toString(ISO);
		}
		return b.size() == 0 ? null : b.toString(ISO);
	}

	private synchronized void record(Received r) {
		received.add(r);
		notifyAll();
		if (print)
			System.out.println(">> " + r.type() + " " + r.path() + "\n" + r.body() + "\n");
	}

	/** Every GET (configuration/"licence" server, APK download) is refused with an ESMFehler. */
	private byte[] refuse(String target) {
		Matcher cmd = Pattern.compile("[?&]CMD=([^&]*)").matcher(target);
		Matcher id = Pattern.compile("[?&]GeraeteId=([^&]*)").matcher(target);
		record(new Received(cmd.find() ? cmd.group(1) : "GET", id.find() ? id.group(1) : "", target, ""));
		return http("403 Forbidden", null, esmFehler(403, "SenderGesperrt",
				"Keine Freigabe: Stand-in des Lizenzservers lehnt jede Anfrage ab", "Anfrage " + target + " abgelehnt (Stand-in)"));
	}

	private static String esmFehler(int nr, String enumText, String anwenderText, String adminText) {
		return "<ESMFehler><Fehler Zeit=\"" + DE.format(ZonedDateTime.now()) + "\" Nr=\"" + nr
				+ "\" Anwendung=\"DispatchStandIn\" Klasse=\"DispatchStandIn\" Methode=\"refuse\"><AdminText>" + esc(adminText)
				+ "</AdminText><AnwenderText>" + esc(anwenderText) + "</AnwenderText><Enum>" + enumText + "</Enum></Fehler></ESMFehler>";
	}

	/** Status line, headers with one space after the colon, exact Content-Length, ISO-8859-1. */
	private static byte[] http(String status, String etag, String body) {
		byte[] b = body.getBytes(ISO);
		String h = "HTTP/1.1 " + status + "\r\nServer: DispatchStandIn/1.0\r\n" + (etag == null ? "" : "ETag: " + etag + "\r\n")
				+ "Content-Type: text/xml; Charset=ISO-8859-1\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
		byte[] hb = h.getBytes(ISO);
		byte[] r = new byte[hb.length + b.length];
		System.arraycopy(hb, 0, r, 0, hb.length);
		System.arraycopy(b, 0, r, hb.length, b.length);
		return r;
	}

	// ------------------------------------------------------------------ dispatch server

	private synchronized byte[] dispatch(String target, String body) throws Exception {
		String[] seg = target.split("/");
		String srv = seg.length > 1 ? seg[1] : "";
		String type = target.endsWith("/aboverwalten.xml") ? "AboAnfrage"
				: target.endsWith("/datenabrufen.xml") ? "DatenAbrufenAnfrage" : seg[seg.length - 1];
		record(new Received(type, srv, target, body));
		Element d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		List<String> x = new ArrayList<>();
		String root = type, ergebnis = "ok", fehlertext = null;
		int nr = 0;
		// The subscription is held by one device: another one's subscription or data request is
		// refused with 218, unless an AboAnfrage overrides it (Sender "-" + its id) and takes it over.
		Matcher sender = Pattern.compile("Sender=\"(-?)([^\"]*)\"").matcher(body);
		String von = sender.find() ? sender.group(2) : "";
		if (!d.getAttribute("aboInhaber").equals(aboInhaberDatei))
			aboInhaber = aboInhaberDatei = d.getAttribute("aboInhaber");
		if (type.equals("AboAnfrage") && !von.isEmpty() && sender.group(1).equals("-"))
			aboInhaber = von;
		boolean fremd = (type.equals("AboAnfrage") || type.equals("DatenAbrufenAnfrage")) && !aboInhaber.isEmpty()
				&& !aboInhaber.equals(von);
		if (fremd) {
			root = type.replace("Anfrage", "Antwort");
			ergebnis = "notok";
			nr = 218;
			fehlertext = "Das Abo wird vom Gerät " + aboInhaber + " genutzt.";
		}
		switch (fremd ? "" : type) {
			case "AboAnfrage" -> {
				root = "AboAntwort";
				Matcher m = Pattern.compile("AboID=\"(\\d+)\"").matcher(body);
				if (m.find()) {
					aboId = m.group(1);
					confirmed.clear(); // a new subscription gets all data again
				}
			}
			case "DatenAbrufenAnfrage" -> {
				root = "DatenAbrufenAntwort";
				List<String> auftraege = auftraege(d, now);
				if (auftraege.isEmpty()) {
					ergebnis = "notok";
					nr = 300;
					fehlertext = "Keine Daten vorhanden";
				} else {
					x.add("<ASTNachricht AboID=\"" + aboId + "\">");
					x.addAll(auftraege);
					x.add("</ASTNachricht>");
				}
			}
			case "VermOK" -> {
				Matcher m = Pattern.compile("AuftragID=\"(-?\\d+)\"").matcher(body);
				while (m.find()) {
					int id = Integer.parseInt(m.group(1));
					if (delivered.containsKey(id))
						confirmed.put(id, delivered.get(id));
				}
				if (!d.getAttribute("unternehmen").isEmpty())
					x.add(text("AuftragUnternBez", d.getAttribute("unternehmen")));
			}
			case "ConfigInfo" -> {
				for (Element e : kids(d, "Einstellung"))
					x.add(tag("Init", "Arg", e.getAttribute("arg"), "Wert", e.getAttribute("wert"), "Untern", "0", "Bezirk", "0"));
			}
			case "VermFZListe" -> {
				for (Element e : kids(d, "Fahrzeug"))
					x.add(tag("FZ", "ID", e.getAttribute("id"), "Nr", e.getAttribute("nr"), "Bez", e.getAttribute("bez"),
							"Kapaz", e.getAttribute("kapaz"), "Typ", e.getAttribute("typ"), "GeraeteID", e.getAttribute("geraeteId")));
			}
			case "VermStatus" -> {
				for (Element e : kids(d, "Auftrag"))
					if (!e.getAttribute("ueberStatus").isEmpty())
						x.add(tag("StatusAuftrag", "AuftragID", e.getAttribute("id"), "FZID", e.getAttribute("fahrzeug"),
								"UeberStatus", e.getAttribute("ueberStatus")));
			}
			case "VerkaeuferAuth" -> {
				Matcher mNr = Pattern.compile("Nr=\"(-?\\d+)\"").matcher(body);
				Matcher mPin = Pattern.compile("Pin=\"(-?\\d+)\"").matcher(body);
				long vnr = mNr.find() ? Long.parseLong(mNr.group(1)) : 0;
				long pin = mPin.find() ? Long.parseLong(mPin.group(1)) : -1;
				if (vnr >= 0) { // a negative number is a logout: confirmation only
					Element v = null;
					for (Element e : kids(d, "Verkaeufer"))
						if (Long.parseLong(e.getAttribute("nr")) == vnr && Long.parseLong(e.getAttribute("pin")) == pin)
							v = e;
					if (v == null) {
						ergebnis = "notok";
						nr = 311;
						fehlertext = "Verkäufernummer oder PIN falsch";
					} else {
						x.add(text("VerkaeuferID", v.getAttribute("id")));
						x.add(text("VerkaeuferName", v.getAttribute("name")));
						x.add(text("VerkaeuferVorname", v.getAttribute("vorname")));
						x.add(text("VerkaeuferAuthAPs", String.valueOf(++authCounter)));
					}
				}
			}
			case "ZoneEpocheInfo" -> zoneEpocheInfo(d, x);
			case "TarifEpocheInfo" -> tarifEpocheInfo(d, x);
			case "HstInfo" -> hstInfo(d, x);
			default -> {
				// FKDruckInfo, AbrRueck, ProtokollDaten, GPSHaltFolge, GPSTrackFolge, VermFZ, FahrplanInfo ...:
				// recorded above, answered with the confirmation only
			}
		}
		StringBuilder b = new StringBuilder("<").append(root).append(">\r\n<Bestaetigung Zst=\"").append(VDV.format(now))
				.append("\" Ergebnis=\"").append(ergebnis).append("\" Fehlernummer=\"").append(nr).append("\"");
		b.append(fehlertext == null ? "/>\r\n" : ">\r\n" + text("Fehlertext", fehlertext) + "\r\n</Bestaetigung>\r\n");
		for (String l : x)
			b.append(l).append("\r\n");
		b.append("</").append(root).append(">");
		return http("200 OK", "/" + srv + "/" + type, b.toString());
	}

	/** Orders (and deletions) not yet confirmed in their current state. */
	private List<String> auftraege(Element d, ZonedDateTime now) {
		Map<String, Element> hst = byId(d, "Hst");
		Map<String, Element> zonen = byId(first(d, "Tarif"), "Tarifzone");
		List<String> x = new ArrayList<>();
		for (Element a : kids(d, "Auftrag")) {
			int id = Integer.parseInt(a.getAttribute("id"));
			String content = canon(a);
			Seen s = seen.get(id);
			if (s == null || !s.content().equals(content))
				seen.put(id, s = new Seen(content, now));
			boolean storniert = "true".equals(a.getAttribute("storniert"));
			String state = (storniert ? "L" : "A") + content;
			if (state.equals(confirmed.get(id)))
				continue;
			delivered.put(id, state);
			String zst = VDV.format(s.at());
			if (storniert) {
				x.add(tag("ASTAuftragLoeschen", "AuftragID", String.valueOf(id), "Zst", zst));
				continue;
			}
			ZonedDateTime base = s.at().truncatedTo(ChronoUnit.MINUTES);
			List<Element> buchungen = kids(a, "Buchung");
			String ersteFahrt = buchungen.isEmpty() ? "0" : first(buchungen.get(0), "Einstieg").getAttribute("minuten");
			x.add("<ASTAuftrag AuftragID=\"" + id + "\" Zst=\"" + zst + "\">");
			x.add(text("Vorschau", or(a.getAttribute("vorschau"), "false")));
			x.add(text("BestaetigenBis", VDV.format(base.plusMinutes(Long.parseLong(or(a.getAttribute("bestaetigenBis"), ersteFahrt))))));
			x.add(text("AuftragArt", or(a.getAttribute("art"), "A")));
			x.add(text("MaxBesetzung", or(a.getAttribute("maxBesetzung"), "8")));
			x.add(text("LinienText", a.getAttribute("linie")));
			x.add(text("Abrechnungsentfernung", "false"));
			// The route: boarding and alighting stops in the order of their times, boardings first at
			// the same time.
			List<Element> halte = new ArrayList<>();
			for (String art : new String[] {"Einstieg", "Ausstieg"})
				for (Element bu : buchungen)
					halte.add(first(bu, art));
			halte.sort(Comparator.comparingLong(h -> Long.parseLong(h.getAttribute("minuten"))));
			for (Element halt : halte) {
				Element bu = (Element) halt.getParentNode();
				if (halt.getTagName().equals("Ausstieg")) {
					x.add("<Ausstieg BuchungsID=\"" + bu.getAttribute("id") + "\">");
					astHalt(x, hst, zonen, halt.getAttribute("hst"));
					x.add(text("Ausstiegszeit", VDV.format(base.plusMinutes(Long.parseLong(halt.getAttribute("minuten"))))));
					x.add(text("AbbringerText", bu.getAttribute("abbringer")));
					x.add("</Ausstieg>");
					continue;
				}
				x.add("<Einstieg BuchungsID=\"" + bu.getAttribute("id") + "\">");
				x.add(text("Fahrgast", bu.getAttribute("fahrgast")));
				for (Element fk : kids(bu, "Fahrkarte")) {
					x.add("<Fahrkarte FahrgastID=\"" + or(fk.getAttribute("fahrgast"), "1") + "\">");
					x.add(text("AnzahlPersonen", or(fk.getAttribute("personen"), "1")));
					x.add(text("PreisStufe", fk.getAttribute("preisstufe")));
					x.add(text("FahrkarteArt", fk.getAttribute("art")));
					x.add(text("FahrkartePreis", or(fk.getAttribute("preis"), "0")));
					if (!fk.getAttribute("zuschlagArt").isEmpty()) {
						x.add(text("ZuschlagArt", fk.getAttribute("zuschlagArt")));
						x.add(text("ZuschlagPreis", or(fk.getAttribute("zuschlagPreis"), "0")));
					}
					if (!fk.getAttribute("service").isEmpty())
						x.add(text("Servicemerkmal", fk.getAttribute("service")));
					x.add("</Fahrkarte>");
				}
				astHalt(x, hst, zonen, halt.getAttribute("hst"));
				x.add(text("Einstiegszeit", VDV.format(base.plusMinutes(Long.parseLong(halt.getAttribute("minuten"))))));
				x.add(text("ZubringerText", bu.getAttribute("zubringer")));
				x.add(text("Nachricht", bu.getAttribute("nachricht")));
				x.add(text("Buchart", or(bu.getAttribute("buchart"), "F")));
				x.add(text("FahrgastTelefon", bu.getAttribute("telefon")));
				x.add("</Einstieg>");
			}
			x.add("</ASTAuftrag>");
		}
		return x;
	}

	private static void astHalt(List<String> x, Map<String, Element> hst, Map<String, Element> zonen, String hstId) {
		Element h = hst.get(hstId);
		if (h == null)
			throw new IllegalArgumentException("Haltestelle " + hstId + " fehlt in der Datendatei");
		Element z = zonen.get(h.getAttribute("zone"));
		x.add("<ASTHalt>");
		x.add("<Haltestelle HaltID=\"" + hstId + "\">");
		x.add(text("HaltBez", h.getAttribute("bez")));
		x.add("</Haltestelle>");
		x.add(text("Longitude", msec(h.getAttribute("lon"))));
		x.add(text("Latitude", msec(h.getAttribute("lat"))));
		x.add(text("TarifZone", z == null ? "" : z.getAttribute("zone")));
		x.add("</ASTHalt>");
	}

	private static void zoneEpocheInfo(Element d, List<String> x) {
		Element t = first(d, "Tarif");
		x.add("<Preisstufen>");
		for (Element e : kids(t, "Preisstufe"))
			x.add(tag("Preisstufe", "ID", e.getAttribute("id"), "Bez", e.getAttribute("bez")));
		x.add("</Preisstufen>");
		x.add(open("ZoneEpoche", "ID", t.getAttribute("zoneEpoche"), "Von", t.getAttribute("von"), "Bis", t.getAttribute("bis")));
		x.add("<Tarifzonen>");
		for (Element e : kids(t, "Tarifzone"))
			x.add(tag("Tarifzone", "ID", e.getAttribute("id"), "Zone", e.getAttribute("zone"), "Bez", e.getAttribute("bez")));
		x.add("</Tarifzonen>");
		x.add("<Tarifstufen>");
		for (Element e : kids(t, "Stufe"))
			x.add(tag("TS", "ZV", e.getAttribute("von"), "ZN", e.getAttribute("nach"), "S", e.getAttribute("preisstufe")));
		x.add("</Tarifstufen>");
		x.add("</ZoneEpoche>");
	}

	private static void tarifEpocheInfo(Element d, List<String> x) {
		Element t = first(d, "Tarif");
		x.add(open("TarifEpoche", "ID", t.getAttribute("tarifEpoche"), "Von", t.getAttribute("von"), "Bis", t.getAttribute("bis")));
		x.add("<Fahrausweise>");
		for (Element e : kids(t, "Fahrkarte"))
			x.add(tag("KarteZuschlag", "ID", e.getAttribute("id"), "Bez", e.getAttribute("bez"), "FWB", e.getAttribute("fwb"),
					"Zusatz", e.getAttribute("zusatz"), "Kurz", e.getAttribute("kurz"), "Sonder", e.getAttribute("sonder"),
					"Gueltig", or(e.getAttribute("gueltig"), "0"), "IstZuschlag", "true".equals(e.getAttribute("zuschlag")) ? "1" : "0"));
		x.add("</Fahrausweise>");
		x.add("<Tarif>");
		for (Element e : kids(t, "Preis"))
			x.add("<TarifPreis Zweig=\"" + or(e.getAttribute("zweig"), "A") + "\" Fahrkarte=\"" + e.getAttribute("fahrkarte")
					+ "\" Stufe=\"" + e.getAttribute("preisstufe") + "\">" + e.getAttribute("wert") + "</TarifPreis>");
		x.add("</Tarif>");
		x.add("</TarifEpoche>");
	}

	private static void hstInfo(Element d, List<String> x) {
		x.add("<GemeindeOrtsteile>");
		for (Element g : kids(d, "Gemeinde")) {
			x.add(open("Gemeinde", "ID", g.getAttribute("id"), "Bez", g.getAttribute("bez")));
			for (Element o : kids(g, "Ortsteil"))
				x.add(tag("Ortsteil", "ID", o.getAttribute("id"), "Bez", o.getAttribute("bez")));
			x.add("</Gemeinde>");
		}
		x.add("</GemeindeOrtsteile>");
		x.add("<Haltestellen>");
		for (Element h : kids(d, "Hst"))
			x.add(tag("Hst", "ID", h.getAttribute("id"), "Bez", h.getAttribute("bez"), "Nr", h.getAttribute("id"), "Lon",
					msec(h.getAttribute("lon")), "Lat", msec(h.getAttribute("lat")), "Gem", or(h.getAttribute("gemeinde"), "0"),
					"Ort", or(h.getAttribute("ortsteil"), "0")));
		x.add("</Haltestellen>");
		x.add("<HstZonen ZoneEpoche=\"" + first(d, "Tarif").getAttribute("zoneEpoche") + "\">");
		for (Element h : kids(d, "Hst"))
			if (!h.getAttribute("zone").isEmpty())
				x.add(tag("HZ", "Z", or(h.getAttribute("zweig"), "L"), "Hst", h.getAttribute("id"), "TZ", h.getAttribute("zone")));
		x.add("</HstZonen>");
	}

	// ------------------------------------------------------------------ small helpers

	/** Decimal degrees to the milliseconds of arc the terminal reads (Koord.GPS_Msec2GradDez). */
	private static String msec(String grad) {
		return String.valueOf(Math.round(Double.parseDouble(grad) * 3600000d));
	}

	private static String or(String v, String dflt) {
		return v.isEmpty() ? dflt : v;
	}

	private static String text(String name, String value) {
		return value.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String tag(String name, String... attrs) {
		return open(name, attrs).replaceAll(">$", "/>");
	}

	private static String open(String name, String... attrs) {
		StringBuilder b = new StringBuilder("<").append(name);
		for (int i = 0; i < attrs.length; i += 2)
			b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
		return b.append(">").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static List<Element> kids(Element parent, String name) {
		List<Element> r = new ArrayList<>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element e && e.getTagName().equals(name))
					r.add(e);
		return r;
	}

	private static Element first(Element parent, String name) {
		List<Element> k = kids(parent, name);
		if (k.isEmpty())
			throw new IllegalArgumentException("<" + name + "> fehlt in der Datendatei");
		return k.get(0);
	}

	private static Map<String, Element> byId(Element parent, String name) {
		Map<String, Element> r = new HashMap<>();
		for (Element e : kids(parent, name))
			r.put(e.getAttribute("id"), e);
		return r;
	}

	/** Attributes and children of an element as one string, to notice when an order was edited. */
	private static String canon(Element e) {
		StringBuilder b = new StringBuilder(e.getTagName()).append('[');
		NamedNodeMap at = e.getAttributes();
		for (int i = 0; i < at.getLength(); i++)
			b.append(at.item(i).getNodeName()).append('=').append(at.item(i).getNodeValue()).append(';');
		NodeList ch = e.getChildNodes();
		for (int i = 0; i < ch.getLength(); i++)
			if (ch.item(i) instanceof Element c)
				b.append(canon(c));
		return b.append(']').toString();
	}
}
