/*
 * Abstract base that runs work in an AsyncTask-like order. execute posts onPreExecute to the main
 * thread, which then passes doInBackground to a single daemon worker thread, and the result is
 * posted back to the main thread for onPostExecute. Tasks from repeated execute calls run one
 * after another on the same worker.
 */
package de.syteria.androidutils.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generische Helper-Klasse die die AsyncTask der Android Bibliothek ersetzt.
 * @param <Params> Typ des Parameters für doInBackground
 * @param <Result> Typ des Ergebnisses für onPostExecute
 */
public abstract class TaskExecutorService<Params, Result> {

    private Handler handler;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true); // Optional: Hintergrund-Thread
            return t;
    });

    public Handler getHandler() {
        if (handler == null) {
            synchronized (TaskExecutorService.class) {
                // Binding to the main looper makes onPreExecute and onPostExecute run on the UI
                // thread.
                handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler;
    }

    protected TaskExecutorService() {
    }

    protected void onPreExecute() {
        // Standard: leer, aber überschreibbar
    }

    protected abstract Result doInBackground(Params params);

    protected abstract void onPostExecute(Result result);

    public void execute() {
        // Passes null as params to doInBackground.
        execute(null);
    }
    
    public void execute(Params params) {
        getHandler().post(() -> {
            onPreExecute();
            executor.execute(() -> {
                Result result = doInBackground(params);
                getHandler().post(() -> onPostExecute(result));
            });
        });
    }

    public void shutdown() {
        // Interrupts a running task; the executor then rejects later execute calls.
        if (executor != null) executor.shutdownNow();
    }
}
