/*
 * Queries a server over HTTP GET for terminal configuration and program updates. The constructor
 * builds both request URLs from device ID, program version, AboID, Android version and service
 * flags. getConfig fetches and caches the key=value configuration, and implementConfig writes
 * changed values into the local init settings. The update path reads the Name and Verz attributes
 * of the reply's FileInfo tag, compares that version with the running one and yields the download
 * URL. Replies containing <esmfehler> count as server errors, and HTML replies become
 * IOExceptions.
 */
package de.syteria.utils.update;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.error.SyteriaException;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalUpdate {
	
	/**
	 * Enum names are sent verbatim as query parameter names; Oedibus and ComDis are sent as bare
	 * flags without a value.
	 */
	public enum ValidParameterNames {
		CMD, GeraeteId, Version, IsNeu, Oedibus, ComDis, AboID, AndroidVersion
	};
	
	public enum Commands {
		UpdateAnfrage, TerminalConfigAnfrage, DownloadAnfrage
	};
	
	/**
	 * These must match the keys of the key=value lines in the configuration reply.
	 */
	public enum ConfigKeys {
		GeraeteId, CommServerHost, CommServerPort, VdvServerName, AboID, IsSecure
	}
	
	private static final String FEHLER_MSG = "Fehler bei Anfrage an ";
	
	/**
	 * The base URL with all trailing slashes removed.
	 */
	private String downloadBase;
	
	private URL sourceTerminalConfig;
	
	private URL sourceUpdate;
	
	/**
	 * Parsed configuration cache; it stays null until a fetch succeeds without an error marker.
	 */
	private Map<String, String> config = null;
	
	/**
	 * The last raw update reply, reused by getUpdateVersionNumber and getUpdateUrl.
	 */
	private String update = null;
	
	String androidversion ="-";
	
	private final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
	
	private final ESMInit esmInit = ESMInit.getInstance();
	
	private final DienstKennung dienst;
	
	public TerminalUpdate(String baseUrl, DienstKennung dienst) throws IOException, URISyntaxException {
		super();
		this.dienst = dienst;
		final GeraeteId geraeteID = esmInit.getGeraeteID();
		final String version = esmInit.getProgversion().toNumberString();
		// Both dienst and androidversion must be set before the URL builders run, because those
		// builders read them.
		this.androidversion = esmInit.getAndroidVersion();
		generateConfigRequestLink(baseUrl, geraeteID, version);
		generateUpdateRequestUrl(baseUrl, geraeteID, version);
		generateDownloadBase(baseUrl);		
	}

	
	private void generateDownloadBase(String baseUrl) {
		this.downloadBase = baseUrl;
		// Removes every trailing slash, so a base ending in "//" loses both.
		while(downloadBase.endsWith("/")) {
			downloadBase = downloadBase.substring(0, downloadBase.length() - 1);
		}
	}
	
	private void generateConfigRequestLink(String baseUrl, GeraeteId geraeteID, String version) throws MalformedURLException {
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("?");
		sb.append(ValidParameterNames.CMD);
		sb.append("=");
		sb.append(Commands.TerminalConfigAnfrage);
		sb.append("&");
		sb.append(ValidParameterNames.GeraeteId);
		sb.append("=");
		sb.append(geraeteID);
		sb.append("&");
		sb.append(ValidParameterNames.Version);
		sb.append("=");
		sb.append(version);
		sb.append("&");
		sb.append(ValidParameterNames.AboID);
		sb.append("=");
		sb.append(esmInit.getAboID());
		sb.append("&");
		sb.append(ValidParameterNames.AndroidVersion);
		sb.append("=");
		sb.append(androidversion);
		// For the aus service the Oedibus flag wins, and ComDis is only considered otherwise.
		if (dienst == DienstKennung.aus) {
			sb.append("&");
			sb.append(ValidParameterNames.Oedibus);
		}
		else if (SyteriaFactory.iscomdis())
		{
			sb.append("&");
			sb.append(ValidParameterNames.ComDis);
		}
		if (esmInit.isFreshInstallation()) {
			sb.append("&");
			sb.append(ValidParameterNames.IsNeu);
			sb.append("=true");
		}
		try {
			sourceTerminalConfig = new URI(sb.toString()).toURL();
		} catch (URISyntaxException e) {
			// The error is logged and sourceTerminalConfig is left unassigned; a
			// MalformedURLException from toURL still propagates.
			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),
					Thread.currentThread().getStackTrace()[1].getMethodName(), 
					ESMProtokoll.Kenn.PROG, "Fehler beim Erzeugen der URL zum Lizensserver",
					ESMProtokoll.Typ.FEHLER, null);
		}
	}

	
	private void generateUpdateRequestUrl(String baseUrl, GeraeteId geraeteID,
			String version) throws URISyntaxException, MalformedURLException {
		StringBuilder sb = new StringBuilder(baseUrl);
		sb.append("?");
		sb.append(ValidParameterNames.CMD);
		sb.append("=");
		sb.append(Commands.UpdateAnfrage);
		sb.append("&");
		sb.append(ValidParameterNames.GeraeteId);
		sb.append("=");
		sb.append(geraeteID);
		sb.append("&");
		sb.append(ValidParameterNames.Version);
		sb.append("=");
		sb.append(version);
		sb.append("&");
		sb.append(ValidParameterNames.AboID);
		sb.append("=");
		sb.append(esmInit.getAboID());
		sb.append("&");
		sb.append(ValidParameterNames.AndroidVersion);
		sb.append("=");
		sb.append(androidversion);
		// Unlike the config link, the flag here checks comdis first and then isoedi, and does not
		// depend on dienst.
		if(SyteriaFactory.iscomdis()) {
			sb.append("&");
			sb.append(ValidParameterNames.ComDis);
		} else if(SyteriaFactory.isoedi()) {
			sb.append("&");
			sb.append(ValidParameterNames.Oedibus);
		}
		
		sourceUpdate = new URI(sb.toString()).toURL();
	}
	
	
	public void implementConfig() throws IOException, SyteriaException {
		Calendar now = ESMFormat.defaultMinTime();
		Map<String, String> configMap = getConfig();
		if (configMap != null) {
			boolean neuerConfig = false;
			GlobalDefinition globDef = GlobalDefinition.getInstance();
			//hier keine Usereinstellungen erforderlich! Sind ja auch Globale Settings
			ByRefString wert = new ByRefString(""); 
			// wert is reused for each lookup. A key is rewritten when nothing is stored yet or the
			// server value differs.
			globDef.dbInitStringHolen("", InitKey.LOCAL_CommServerHost, wert);
			if(wert.getValue().isEmpty() 
					|| !configMap.get(ConfigKeys.CommServerHost.toString()).equals(wert.getValue())) {
				globDef.dbInitWertSetzen("", InitKey.LOCAL_CommServerHost, 
					configMap.get(ConfigKeys.CommServerHost.toString()), 0, 0, now, false, true);
				neuerConfig = true;
			}
			
			globDef.dbInitStringHolen("", InitKey.LOCAL_CommServerPort, wert);
			if(wert.getValue().isEmpty() 
					|| !configMap.get(ConfigKeys.CommServerPort.toString()).equals(wert.getValue())) {
				globDef.dbInitWertSetzen("", InitKey.LOCAL_CommServerPort,
					configMap.get(ConfigKeys.CommServerPort.toString()), 0, 0, now, false, true);
				neuerConfig = true;
			}
			
			globDef.dbInitStringHolen("", InitKey.LOCAL_VDV_SERVERNAMES, wert);
			if(wert.getValue().isEmpty() 
					|| !configMap.get(ConfigKeys.VdvServerName.toString()).equals(wert.getValue())) {
				globDef.dbInitWertSetzen("", InitKey.LOCAL_VDV_SERVERNAMES,
						configMap.get(ConfigKeys.VdvServerName.toString()), 0, 0, now, false, true);
				neuerConfig = true;
			}
			
			globDef.dbInitStringHolen("", InitKey.LOCAL_AboID, wert);
			if(wert.getValue().isEmpty() 
					|| !configMap.get(ConfigKeys.AboID.toString()).equals(wert.getValue())) {
				globDef.dbInitWertSetzen("", InitKey.LOCAL_AboID,
						configMap.get(ConfigKeys.AboID.toString()), 0, 0, now, false, true);
				// Reloads the AboID held by ESMInit so later requests use the new value.
				ESMInit.getInstance().setAboID();
				neuerConfig = true;
			}
			
			globDef.dbInitStringHolen("",  InitKey.LOCAL_IsSecure, wert);
			if(wert.getValue().isEmpty()
					|| !configMap.get(ConfigKeys.IsSecure.toString()).equals(wert.getValue())) {
				globDef.dbInitWertSetzen("", InitKey.LOCAL_IsSecure,
						configMap.get(ConfigKeys.IsSecure.toString()), 0, 0, now, false, true);
				neuerConfig = true;
			}
			
			if (neuerConfig) {
				SyteriaFactory.getInstance().getProtokoll().write(
						ESMProtokoll.Stufe.IMMER, getClass(), 
						"implementConfig()", ESMProtokoll.Kenn.PROG, 
						"Konfiguration von TerminalUpdate eingespielt: "+configMap, null);
			}
		}
	}
	
	protected Map<String, String> getConfig() throws IOException, SyteriaException {
		// Fetches only once; after an error reply config stays null, so the next call fetches
		// again.
		if(config==null) {
			String content = getContentFromWeb(sourceTerminalConfig);
			if(!isEsmFehler(content)) {
				config = new HashMap<>();
				// Splits on CRLF, matching how getContentFromWeb joins lines. Each line is split
				// at its first '=', so "A=b=c" gives key A and value "b=c". Lines without '=' are
				// skipped, and a repeated key keeps its last value.
				for(String value : content.split("\r\n")) {
					value = value.trim();
					String[] pair = value.split("=", 2);
					if(pair.length < 2) {
						continue;
					}
					config.put(pair[0], pair[1]);
				}
			}
		}
		return config;
	}
	
	private String getContentFromWeb(URL source) throws IOException, SyteriaException {
		HttpURLConnection con = (HttpURLConnection)source.openConnection();
		con.setRequestMethod("GET");

		// getResponseCode sends the request; an IOException here propagates, since it happens
		// before the try block.
		int status = con.getResponseCode();
		System.out.println("Responsecode=" + status);
		
		BufferedReader in = null;

		StringBuilder response = new StringBuilder(32);
		try {
			// Non-200 replies are read from the error stream, so the server's error body still
			// reaches the caller.
			if(status == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(con.getInputStream(),
					SyteriaFactory.getInstance().getCharset().displayName()));
			} else {
				in = new BufferedReader(new InputStreamReader(con.getErrorStream(),
						SyteriaFactory.getInstance().getCharset().displayName()));
			}

			String inputLine;

			while((inputLine = in.readLine()) != null) {
				response.append(inputLine);
				response.append("\r\n");
			}
			in.close();
		} catch(Exception e) {
			// Instead of being thrown, read failures are appended as ESMFehler text that carries
			// the HTTP status.
			response.append(ESMFehler.write(getClass().getSimpleName(),
				"getContentFromWeb", FehlerEnum.BadRequest.toString(),
				FEHLER_MSG + source + ": " + e,
				FEHLER_MSG + source.getHost(), status));
		} finally {
			// Closes the reader in case reading failed before the close in the try block; a
			// failing second close is ignored.
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					// schon geschlossen
				}
			}
			con.disconnect();
		}

		return response.toString();
	}
	
	private boolean isEsmFehler(String content) throws IOException {
		return isEsmFehler(content, true);
	}
	
	private boolean isEsmFehler(String content, boolean write) throws IOException {
		// Matches case-insensitively by lowercasing first; when write is true, the user text and
		// the admin text are logged at different levels.
		if(content.toLowerCase(Locale.getDefault()).contains("<esmfehler>")) {
			if(write) {
				protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), ESMProtokoll.Kenn.PROG,
					ESMFehler.returnAnwenderText(new StringBuilder(content)),
					ESMProtokoll.Typ.FEHLER, null);
				
				protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), ESMProtokoll.Kenn.PROG,
					ESMFehler.returnAdminText(new StringBuilder(content)),
					ESMProtokoll.Typ.FEHLER, null);
			}
			return true;
		} else if(content.toLowerCase(Locale.getDefault()).contains("<html")) {
			// Collapses whitespace so a title spanning several lines still matches. The pattern
			// needs a lowercase <title> tag, and without one the IOException has no message.
			content = content.replaceAll("\\s+", " ");
			Pattern p = Pattern.compile("<title>(.*?)</title>");
			Matcher m = p.matcher(content);
			if(m.find()) {
				throw new IOException(m.group(1));
			} else {
				throw new IOException();
			}
		}
		return false;
	}
	
	
	public boolean isUpdateAvailable() throws IOException, SyteriaException {
		// Always fetches a fresh reply; getUpdateVersionNumber reuses it unless it is an error
		// reply.
		update = getContentFromWeb(sourceUpdate);
		TerminalVersion serverVersion = getUpdateVersionNumber();
		// True only when the server version is strictly newer than the running one.
		return (serverVersion != null && serverVersion.compareTo(esmInit.getProgversion()) > 0);
	}
	
	public TerminalVersion getUpdateVersionNumber() throws IOException, SyteriaException {
		boolean write = false;
		// Refetches when nothing is cached or the cache holds an error reply. The silent check
		// here means a cached error is replaced rather than logged; errors are logged only after a
		// fresh fetch.
		if(update == null || (update != null && isEsmFehler(update, false))) {
			update = getContentFromWeb(sourceUpdate);
			write = true;
		}
		
		if(!isEsmFehler(update, write)) {
			String versionNumber = findVersionInUpdateString();
			if(TerminalVersion.checkVersion(versionNumber)) {
				return new TerminalVersion(versionNumber);
			} else {
				protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "updateVersionNumber",
					ESMProtokoll.Kenn.PROG, "Versionsnummer '" + versionNumber + "' ist ungültig! Abbruch!",
					ESMProtokoll.Typ.FEHLER, null);
			}
		}
		return null;
	}
	
	private String findVersionInUpdateString() {
		String fileInfo = findFileInfoItemInContent(update);
		return findAttributeValueInTagContent(fileInfo, "Name");
	}
	
	private String findFileInfoItemInContent(String content) {
		// Returns the attribute text between "<FileInfo" and the next '>', or "" when there is no
		// such tag.
		Pattern p = Pattern.compile("<FileInfo(.*?)>");
		Matcher m = p.matcher(content);
		if(m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
	
	private String findAttributeValueInTagContent(String fileInfo, String attribute) {
		// The attribute must have a space before and after it. In ` Name="abc" ` the match is
		// "abc" with its quotes, and the substring drops the first and last characters.
		Pattern p = Pattern.compile("\\ " + attribute + "=(.*?)\\ ");
		Matcher m = p.matcher(fileInfo);
		if(m.find()) {
			return m.group(1).substring(1, m.group(1).length() -1);
		} else {
			return "";
		}
	}
	
	public URL getUpdateUrl() throws IOException, SyteriaException, URISyntaxException {
		// Validates the version first, which may trigger a new fetch, then reads Verz as the
		// download URL; the result is null when either is missing.
		if(getUpdateVersionNumber() != null) {
			String fileInfo = findFileInfoItemInContent(update);
			String url = findAttributeValueInTagContent(fileInfo, "Verz");
			if(url != null && !url.isEmpty()) {
				return new URI(url).toURL();
			}
		}
		return null;
		
	}
}
