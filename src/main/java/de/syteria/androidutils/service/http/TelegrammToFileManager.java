/*
 * Keeps a folder of debug text files, each holding a request followed by its full response. On
 * construction it deletes files with the Telegramm_ prefix that are older than one day.
 * storeTelegramm writes each new file under a name built from a numbered prefix, the response id,
 * and the first tag or the request type. ReadWriteThread calls storeTelegramm after a response is
 * handled when storing is enabled.
 */
package de.syteria.androidutils.service.http;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.http.FileNameFinder;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Diese Klasse speichert  Protokolldateien in einem gegebenen Ordner:
 * Alte Protokolldateien löschen, und Dateien hinzufügen für die Antwort, evtl. zu Debug Zwecken
 */
public class TelegrammToFileManager
{
    /**
     * Prefix shared by stored file names, the deletion filter and the suffix search in
     * getFileName.
     */
    private final String telegrammName = "Telegramm_";
    private final File filesDir;

    public TelegrammToFileManager(final File filesdir)
    {
        this.filesDir = filesdir;
        // An unusable folder only causes a warning. If it is not a directory, listFiles and list
        // return null, which deleteOldFiles and getFileName handle.
        if (! filesdir.isDirectory() || ! filesdir.canWrite())
        {
            SyteriaLogger.getLogger().w(SyteriaFactory.getInstance().TAG() + "_" + getClass().getSimpleName(), "Übergebene File-Objekt ist Directory=" + filesdir.isDirectory() + " und Writable=" + filesdir.canWrite());
        }
        deleteOldFiles();
    }

    private void deleteOldFiles()
    {
        // The border is the current time one day earlier; only files matching the prefix are
        // checked.
        Calendar borderDate = ESMFormat.now();
        borderDate.add(Calendar.DAY_OF_YEAR, -1);
        final FilenameFilter flt = new TelegrammNameFilter();
        File[] logFiles = filesDir.listFiles(flt);
        if (logFiles != null)
        {
            for (File xmlFile : logFiles)
            {
                if (isDeletable(xmlFile, borderDate.getTimeInMillis()))
                {
                    // A failed delete is logged, and the remaining files are still processed.
                    if (! xmlFile.delete())
                        SyteriaLogger.getLogger().w(SyteriaFactory.getInstance().TAG() + "_" + getClass().getSimpleName(), "Datei konnte nicht gelöscht werden");
                }
            }
        }
    }

    private boolean isDeletable(final File f, final long borderTimestampMS)
    {
        // Deletes only files strictly older than the border, so a file modified exactly at the
        // border is kept; directories are never deleted.
        return f.isFile() && (borderTimestampMS - f.lastModified()) > 0;
    }

    /**
     * Vergleichbar mit Protokoll Klasse, hier wird bei Empfang der vollständigen Statusklasse die Komplette Antwort gespeichert.
     * Später, bei Fehlersuche, leichter lesbar
     * @param response Objekt
     */
    public void storeTelegramm(final ResponseObject response) throws IOException
    {
        final StringBuilder dateityp;
        final String vdvTag;
        final AnfrageTyp anfrageTyp;
        final File file;

        // The name so far is folder, numbered prefix and _#id; type and tag parts are added below.
        dateityp = getFileName(response);

        vdvTag = response.getFirstTagName();

        // For example, first tag "ESMFehler" with request type X gives _#3_X_ESMFehler.txt, an
        // empty tag gives _#3_X.txt, and any other tag T gives _#3_T.txt.
        if (vdvTag == null || vdvTag.isEmpty() || vdvTag.equals("ESMFehler"))
        {
            anfrageTyp = response.getRequest().getAnfrageTyp();
            if (anfrageTyp != null)
            {
                dateityp.append("_").append(anfrageTyp);
            }

            if (vdvTag != null && ! vdvTag.isEmpty())
            {
                dateityp.append("_").append(vdvTag);
            }
        }
        else
        {
            dateityp.append("_").append(vdvTag);
        }
        dateityp.append(".txt");

        file = new File(dateityp.toString());
        // createNewFile leaves an existing file in place; the stream below then overwrites it.
        file.createNewFile();

        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), "run", ESMProtokoll.Kenn.PROG, "Speichere Telegramm #"+ response.getId() +" in " + file.getAbsolutePath(), ESMProtokoll.Typ.MELDUNG, null);

        // OutputStreamWriter without a charset uses the platform default, unlike the socket
        // traffic, which uses the factory charset.
        final OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(file));

        try
        {
            // Content is the request text, a blank line, then the full raw response.
            output.write(response.getRequest().toString());
            output.write("\n\n");
            output.write(response.getFullResponseString().toString());
        }
        finally
        {
            output.close();
        }
    }

    private StringBuilder getFileName(final ResponseObject response)
    {
        final String[] oldFiles;
        final int num;
        final StringBuilder retval;

        oldFiles = filesDir.list();
        // num comes from FileNameFinder over all names in the folder, or 0 when listing returns
        // null.
        num = (oldFiles != null) ? new FileNameFinder(telegrammName).findNextSuffix(oldFiles) : 0;

        // A positive id lowers the number by one: num 4 with id 3 gives Telegramm_3, and then
        // Telegramm_3_#3. Id 0 keeps num.
        String telegrammPureFileName = telegrammName + (response.getId() > 0 ? num-1 : num);

        retval = new StringBuilder().append(filesDir.getAbsoluteFile()).append(File.separator).append(telegrammPureFileName).append("_#").append(response.getId());
        return retval;
    }

    private class TelegrammNameFilter implements FilenameFilter
    {
        @Override
        public boolean accept(final File dir, final String filename)
        {
            // Matches by prefix only, whatever the extension.
            return filename.startsWith(telegrammName);
        }
    }
}
