/*
 * Relays each DienstListener event to a group of listeners through tasks handed to the inherited
 * execute method. It implements DienstListener itself, so callers raise an event on this one
 * object. Every event method follows the same pattern: take the snapshot list on the calling
 * thread, build a descriptive task name from the arguments, and submit a NamedRunnable. That task
 * renames the thread it runs on and calls the same method, with the same arguments, on each
 * listener in the list. The set given to the constructor is what getListener hands to the base
 * class. neueHaltestellen is the only event that imposes an order among listeners.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.esmobjects.Verkaeufer;

import java.util.List;
import java.util.Set;

public class DienstMessageDeployer extends AbstractMessageDeployer<DienstListener> implements DienstListener {

    /**
     * Kept exactly as passed to the constructor and not copied here, so the owner of the set still
     * controls its contents.
     */
    private Set<DienstListener> dienstListener;

    public DienstMessageDeployer(Set<DienstListener> aDienstListener){
        this.dienstListener = aDienstListener;
    };

    @Override
    public void neuerAuftrag(final int auftragP, final String vdvServer) {

        // Taken before execute, so the listeners reached are the ones in the list at the moment
        // the event is raised, not at the moment the task runs.
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "neuerAuftrag("+auftragP+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                // The thread keeps this name after the task ends, because nothing here restores
                // the previous name.
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_neuerAuftrag("+auftragP);
                // Listeners are called one after another inside a single task, in the order of the
                // snapshot list.
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.neuerAuftrag(auftragP, vdvServer);
                }
            }
        });
    }

    @Override
    public void neueHaltestellen(final int tagPs, final String vdvServer) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "neueHaltestellen("+tagPs+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                // Makes the event visible in thread dumps and logs while the listeners run, with
                // the Haltestellen id in the name.
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_neueHaltestellen("+tagPs);
                // First pass: only listeners whose class string contains "Activity".
                // getClass().toString() yields "class " plus the fully qualified name, so a match
                // anywhere in the package path also counts. For example, a listener of class
                // de.x.MainActivity is served here before the others.
                for (DienstListener aSnapshotListener : snapshot) {//erst an die Aktivitaeten melden
                    if (aSnapshotListener.getClass().toString().contains("Activity"))
                    aSnapshotListener.neueHaltestellen(tagPs, vdvServer);
                }
                // The second pass uses the exact negation of the first test, so each listener in
                // the snapshot is called exactly once, and every "Activity" listener finishes
                // before any other listener starts.
                for (DienstListener aSnapshotListener : snapshot) {//und dann an die anderen
                    if (!aSnapshotListener.getClass().toString().contains("Activity"))
                        aSnapshotListener.neueHaltestellen(tagPs, vdvServer);
                }
            }
        });
    }

    @Override
    public void auftragGeloescht(final int auftragP, final String vdvServer) {

        final List<DienstListener> snapshot = getSnapshot();
        // The name carries the argument label, which makes the renamed thread readable, for
        // example "DienstMessageDeployer_auftragGeloescht(auftragP=42)".
        final String name = "auftragGeloescht(auftragP="+auftragP+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.auftragGeloescht(auftragP, vdvServer);
                }
            }
        });
    }

    @Override
    public void auftragGeaendert(final int auftragP, final String vdvServer) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "auftragGeaendert("+auftragP+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.auftragGeaendert(auftragP, vdvServer);
                }
            }
        });
    }

    @Override
    public void auftragGeaendert(final int auftragP, final String vdvServer, final boolean needNotify) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "auftragGeaendert("+auftragP+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.auftragGeaendert(auftragP, vdvServer, needNotify);
                }
            }
        });
    }

    @Override
    public void statusGeaendert(final int auftragP, final String vdvServer, final StatusArt welcher) {
        final List<DienstListener> snapshot = getSnapshot();
        // welcher is converted to text with its toString when the name is built, so the enum
        // constant shows in the thread name, for example "statusGeaendert(auftragP=7,
        // StatusArt=X)".
        final String name = "statusGeaendert(auftragP="+auftragP+", StatusArt="+welcher+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.statusGeaendert(auftragP, vdvServer, welcher);
                }
            }
        });
    }

    @Override
    public void verkaeuferangemeldet(final Verkaeufer v, final int fehlerNr, final String text) {
        final List<DienstListener> snapshot = getSnapshot();
        // v.getVerkaeuferNummer() is called on the caller's thread while the name is built. A null
        // v therefore throws a NullPointerException here, before any task is submitted.
        final String name = "verkaeuferangemeldet(verk\u00e4ufernummer="+v.getVerkaeuferNummer()+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.verkaeuferangemeldet(v, fehlerNr, text);
                }
            }
        });
    }

    @Override
    public void verkaeuferabgemeldet(final Verkaeufer v, final int fehlerNr, final String text) {
        final List<DienstListener> snapshot = getSnapshot();
        // Same construction as the login event: the Verkaeufer number is read right away, and the
        // same Verkaeufer object is passed on to every listener.
        final String name = "verkaeuferabgemeldet(verk\u00e4ufernummer="+v.getVerkaeuferNummer()+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.verkaeuferabgemeldet(v, fehlerNr, text);
                }
            }
        });
    }

    @Override
    public void fahrtwunschGeaendert(final int auftragP, final int fwP, final String vdvServer) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "fahrtwunschGeaendert(auftragP="+auftragP +", fwP="+fwP+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.fahrtwunschGeaendert(auftragP, fwP, vdvServer);
                }
            }
        });
    }

    @Override
    public void fahrerBestaetigtAuftrag(final int auftragP, final String vdvServer) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "fahrerBestaetigtAuftrag(auftragP="+auftragP+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.fahrerBestaetigtAuftrag(auftragP, vdvServer);
                }
            }
        });
    }

    @Override
    public void fehlerAufgetreten(final DiensteFehler fehler, final int datenId, final String text) {
        final List<DienstListener> snapshot = getSnapshot();
        // The free text goes into the task name and then into the thread name, so a long text
        // makes the thread name long too.
        final String name = "fehlerAufgetreten(DiensteFehler="+fehler+", datenId="+datenId+", text="+text+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.fehlerAufgetreten(fehler, datenId, text);
                }
            }
        });
    }

    @Override
    public void anfrageFertig(final AnfrageTyp anfrage) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "anfrageFertig(AnfrageTyp="+anfrage+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.anfrageFertig(anfrage);
                }
            }
        });
    }

    @Override
    public void fehlerBehoben(final DiensteFehler fehler, final int datenId) {
        final List<DienstListener> snapshot = getSnapshot();
        final String name = "fehlerBehoben(DiensteFehler="+fehler+", datenId="+datenId+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.fehlerBehoben(fehler, datenId);
                }
            }
        });
    }

    @Override
    public void fahrzeugListeAktualisiert(final String vdvServer) {
        final List<DienstListener> snapshot = getSnapshot();
        // The label says unternehmerId, but the value embedded is the vdvServer argument.
        final String name = "fahrzeugListeAktualisiert(unternehmerId="+ vdvServer +")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.fahrzeugListeAktualisiert(vdvServer);
                }
            }
        });
    }

    @Override
    public void holeDatenRunning(final boolean running) {
        final List<DienstListener> snapshot = getSnapshot();
        // The boolean is part of the name, so the start and stop notifications appear as different
        // thread names.
        final String name = "holeDatenRunning(running="+running+")";

        execute(new NamedRunnable(name){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_"+name);
                for (DienstListener aSnapshotListener : snapshot) {
                    aSnapshotListener.holeDatenRunning(running);
                }
            }
        });

    }

    @Override
    public void currentlyWorkingOn(final CharSequence currentSegementContent) {
        final List<DienstListener> snapshot = getSnapshot();

        // This name is fixed and does not include the content, unlike the other events.
        execute(new NamedRunnable("currentlyWorkingOn(...)"){

            @Override
            public void run() {
                Thread.currentThread().setName(DienstMessageDeployer.this.getClass().getSimpleName()+"_currentlyWorkingOn(...)");
                for (DienstListener aSnapshotListener : snapshot) {
                    // The same CharSequence reference is handed to every listener. This method
                    // makes no copy of it.
                    aSnapshotListener.currentlyWorkingOn(currentSegementContent);
                }
            }
        });
    }

    @Override
    protected Set<DienstListener> getListener() {
        // Returns the set that was given to the constructor. The base class uses this as its
        // source of listeners.
        return this.dienstListener;
    }
}
