/*
 * Downloads an APK into a fixed file name inside a given directory, starting from a base URL. If
 * the first response is HTML or XML, it is read as a page, the link found by the pattern is
 * resolved against the base URL's path, and that file is fetched; a response of any other content
 * type is written to disk directly. Progress goes to an optional DownloadProgressHandler, and
 * cancel may be called from another thread to stop the copy. The listener gets a PROP_DONE event
 * after both steps, and getFilePath then gives the saved file's path or an empty string.
 */
package de.syteria.utils.update.download;

import de.syteria.utils.http.DownloadProgressHandler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalUpdateDownloader
{
	private DownloadProgressHandler dialog;
	private URL updateUrl;
	/**
	 * volatile so that a cancel call from another thread is seen by the copy loop.
	 */
	private volatile boolean canceled = false;
	private ESMProtokoll proto;
	private PropertyChangeListener listener;
	private File downloadFile;

	private final static String FILENAME_APK = "InternalSyteriaTerminal.apk";
	public final static String PROP_DONE = "Download is done";
	public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
	
	public TerminalUpdateDownloader(URL downloadBasisUrl)
	{
		updateUrl = downloadBasisUrl;
		proto = SyteriaFactory.getInstance().getProtokoll();
	}
	
	public static void deleteOldDownloadedFiles(File downloadDir)
	{
		new File(downloadDir, FILENAME_APK).delete();
	}

	public void download(DownloadProgressHandler dlg, File dest) throws IOException, URISyntaxException
	{
		dialog = dlg;
		download(dest);
	}

	/**
	 * Both steps use dest: a response that is not a page is saved in the first step, and the
	 * second step then only fires the done event.
	 */
	public void download(File dest) throws IOException, URISyntaxException
	{
		String htmlpage = downloadHtmlPage(dest);
		findDownloadUrl(htmlpage, dest);
	}

	private String downloadHtmlPage(File dest) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) updateUrl.openConnection();
		conn.setRequestMethod("GET");
		int responseCode = conn.getResponseCode();
		String contentType = conn.getContentType().toLowerCase(Locale.US);
		System.out.println("Responsecode=" + responseCode + "; ContentType=" + contentType);
		if (contentType.contains("xml") || contentType.contains("html"))
		{
			StringBuilder str = new StringBuilder("");
			// The page is decoded with the application's configured charset rather than one the
			// server declares; a read failure is logged and whatever text was read so far is
			// returned.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), SyteriaFactory
						.getInstance().getCharset().displayName())))
			{
				String line = "";
				while ((line = in.readLine()) != null)
				{
					str.append(line).append("\r\n");
				}
			}
			catch (Exception e)
			{
				proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "download", ESMProtokoll.Kenn.NETZ, "Downloadseite konnte nicht geladen werden", ESMProtokoll.Typ.FEHLER, e);
			}
			return str.toString();
		}
		else
		{
			downloadStreamToFile(conn.getInputStream(), dest, conn.getContentLength());
		}
		return null;
	}

	private void findDownloadUrl(String htmlpage, File dest) throws IOException, URISyntaxException
	{
		if (htmlpage!=null)
		{
			// DOTALL lets the match span line breaks; group 1 is the href value, which is then
			// taken relative to the base URL.
			Pattern p = Pattern.compile("<a.*href=\"(.*AnSaTTerminal.apk)\".*</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher m = p.matcher(htmlpage);
			if (m.find())
			{
				String apkFileName = m.group(1);
				String path = updateUrl.getPath();
				String urlStr = updateUrl.toString();
				// Cuts the base URL right after its path, so any query or fragment is dropped
				// before "/" and the link target are appended.
				int pos = urlStr.indexOf(path);
				String apkBaseUrl = urlStr.substring(0, pos + path.length());
				String urlStr2 = apkBaseUrl + "/" + apkFileName;
				proto.write(ESMProtokoll.Stufe.LEVEL2, getClass(), "downloadFile", ESMProtokoll.Kenn.NETZ, "Download apk-Datei von "+urlStr2,null);
                HttpURLConnection conn2 = (HttpURLConnection) new URI(urlStr2).toURL().openConnection();
		        conn2.setRequestProperty("Content-Type", MIME_TYPE_APK); 
		        conn2.addRequestProperty("Accept", MIME_TYPE_APK);
				conn2.connect();
				int response = conn2.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK)
				{
					String contentType = conn2.getContentType();
					int len2 = conn2.getContentLength();
					proto.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "downloadFile", ESMProtokoll.Kenn.NETZ, "Lade apk-Datei Typ="+contentType+", Länge="+len2, null);
					downloadStreamToFile(conn2.getInputStream(), dest, conn2.getContentLength());
				}
				else
				{
					proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "downloadFile", ESMProtokoll.Kenn.NETZ, "apk-Datei konnte nicht geladen werden! Server Response code=" + response+", Nachricht: "+conn2.getResponseMessage(), null);
					proto.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "downloadFile", ESMProtokoll.Kenn.NETZ, "Fehler beim Download! Server Response code=" + response + "; url="
							+ urlStr2, null);
				}
				conn2.disconnect();
			}
		}
		// Fires even when nothing was saved, e.g. after a non-OK response or when no link matched.
		if (listener != null)
			listener.propertyChange(new PropertyChangeEvent(this, PROP_DONE, false, true));
	}
	
	private void downloadStreamToFile(InputStream is, File dest, int totalBytes) throws IOException
	{
		if (dialog != null)
			dialog.setExpectedContentLength(totalBytes);
		// The file name is fixed, so each download replaces the previous file in dest.
		downloadFile = new File(dest, FILENAME_APK);
		if (downloadFile.exists())
			downloadFile.delete();
		// Both the response stream and the output file are closed when the block ends.
		try (is; FileOutputStream out = new FileOutputStream(downloadFile))
		{
			byte[] buffer = new byte[1024];
			int len;
			int written = 0;
			// The flag is checked each time a read returns, so a cancel takes effect at the next
			// chunk of up to 1024 bytes.
			while ((len = is.read(buffer)) != -1 && !canceled)
			{
				if (len > 0)
				{
					out.write(buffer, 0, len);
					written += len;
					if (dialog != null)
						dialog.setCurrentContentLength(written);
				}
			}
		}
		// A canceled download leaves no partial file, and getFilePath then returns an empty
		// string.
		if (canceled)
		{
			downloadFile.delete();
			downloadFile = null;
		}
	}
	
	public void cancel()
	{
		this.canceled = true;
	}
	
	public void setPropertyChangeListener(PropertyChangeListener listener)
	{
		this.listener  = listener;
	}
	
	/**
	 * Empty when nothing was saved, when the copy was canceled, or when the file has been removed
	 * since.
	 */
	public String getFilePath()
	{
		String pathName = "";
		if (downloadFile!=null)
		{
			if (downloadFile.exists())
			{
				pathName = downloadFile.getAbsolutePath();
			}
		}
		return pathName;
	}
}
