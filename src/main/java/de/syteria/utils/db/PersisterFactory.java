/*
 * Central access point for the database persisters and loaders. Each getter creates its persister
 * on first use and keeps it in a field, and getDatabaseLoader caches loaders per element class in
 * a map. close() closes and clears both, so later calls build new objects. The single instance is
 * reached through getInstance. Subclasses supply getFahrtwunschPersister and may replace the
 * LetzteSendungPersister. The protocol and tracking persisters each get their own
 * LetzteSendungPersister, bound to a different column.
 */
package de.syteria.utils.db;

import de.syteria.utils.db.oedibus.AusKursverlaufLoader;
import de.syteria.utils.db.oedibus.FahrtLoader;
import de.syteria.utils.db.oedibus.HLinieLoader;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.esmobjects.AusKursverlauf;
import de.syteria.utils.esmobjects.AusSFFTag;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltepunkt;
import de.syteria.utils.esmobjects.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class PersisterFactory {

	/**
	 * Not assigned in this class; until something sets it, getInstance throws
	 * IllegalStateException.
	 */
	protected static PersisterFactory instance;

	private AuftragPersister auftragPersister = null;
	private FahrzeugPersister fahrzeugPersister = null;
	private FKDruckPersister fkDruckPersister = null;
	private VerkaeuferPersister verkaeuferPersister = null;
	private PreisPersister preisPersister = null;
	private TelegrammPersister telegrammPersiter = null;
	private GpsPersister gpsPersister = null;
	private AboPersister aboPersister = null;
	private ProtokollPersister protokollPersister = null;
	private TrackingPersister trackingPersister = null;
	private SfftPersister sfftPersister = null;
	private GueltigLoader gueltigLoader=null;
	private TagPersister tagPersister = null;
	
	/**
	 * Loaders cached by element class; the Tag and AusSFFTag entries are the same objects held in
	 * tagPersister and sfftPersister.
	 */
	private final Map<Class<?>, DatabaseLoader<?>> loaders = new HashMap<>();
	
	protected PersisterFactory() {}

	public static PersisterFactory getInstance(){
		if(instance==null)
			throw new IllegalStateException("PersisterFactory nicht initialisiert!");
		
		return instance;
	}
	
	/**
	 * Schliesst alle Persister-Objekte und die dahinter liegenden Datenbankverbindungen.
	 * Das Objekt wird anschliessend auf null gesetzt. Eine neue Instanz wird dann beim Aufruf der entsprechenden
	 * Methode neu erzeugt.
	 */
	public synchronized void close(){
		// Iterates over a copy of the keys because entries are removed inside the loop, and doing
		// that on the live keySet would throw ConcurrentModificationException.
		for(Class<?> clazz : new ArrayList<Class<?>>(this.loaders.keySet())){
			if(clazz!=null){
				DatabaseLoader<?> loader = this.loaders.remove(clazz);
				// Only loaders that are AbstractSyteriaPersister get closed; the others are just
				// dropped from the cache. The Tag and AusSFFTag entries are the same objects as
				// tagPersister and sfftPersister, so they are reached here and again below.
				if(loader instanceof AbstractSyteriaPersister){
					((AbstractSyteriaPersister) loader).close();
				}
			}
		}
		
		// The field persisters are closed after the map is emptied, and each is set to null so
		// that its getter builds a fresh one.
		if(this.tagPersister!=null){
			this.tagPersister.close();
			this.tagPersister = null;			
		}
		
		if(this.gueltigLoader!=null){
			this.gueltigLoader.close();
			this.gueltigLoader = null;			
		}
		
		if(this.sfftPersister!=null){
			this.sfftPersister.close();
			this.sfftPersister = null;			
		}
		
		if(this.auftragPersister!=null){
			this.auftragPersister.close();
			this.auftragPersister = null;
		}
		
		if(this.fahrzeugPersister!=null){
			this.fahrzeugPersister.close();
			this.fahrzeugPersister = null;
		}
		
		if(this.fkDruckPersister!=null){
			this.fkDruckPersister.close();
			this.fkDruckPersister = null;
		}
		
		if(this.verkaeuferPersister != null){
			this.verkaeuferPersister.close();
			this.verkaeuferPersister = null;
		}
		
		if(this.preisPersister != null){
			this.preisPersister.close();
			this.preisPersister = null; 
		}
		
		if(this.telegrammPersiter!=null){
			this.telegrammPersiter.close();
			this.telegrammPersiter = null;
		}
		
		if(this.gpsPersister!=null){
			this.gpsPersister.close();
			this.gpsPersister = null;
		}
		
		if(this.aboPersister!=null){
			this.aboPersister.close();
			this.aboPersister = null;
		}
		
		if(this.protokollPersister!=null){
			this.protokollPersister.close();
			this.protokollPersister = null;
		}
		
		if(this.trackingPersister!=null){
			this.trackingPersister.close();
			this.trackingPersister = null;
		}
		
	}

	public TagPersister getTagPersister(){
		// Unlike close(), the getters are not synchronized; each returns the same object until
		// close() clears the field.
		if(this.tagPersister==null){
			this.tagPersister = new TagPersister();
		}
		
		return this.tagPersister;
	}
	
	public SfftPersister getSfftPersister(){
		if(this.sfftPersister==null){
			this.sfftPersister = new SfftPersister();
		}
		
		return this.sfftPersister;
	}
	
	public ProtokollPersister getProtokollPersister(){
		if(this.protokollPersister==null){
			// Uses the column LetzteSendungProtAps; the resulting LetzteSendungPersister is held
			// by the ProtokollPersister, not by a field of this factory.
			LetzteSendungPersister lsp = getLetzteSendungPersister("LetzteSendungProtAps");
			this.protokollPersister = new ProtokollPersister(lsp);
			// Points the LetzteSendungPersister at the persister's own msg buffer, so its lookup
			// errors land in the same messages; this step needs the persister to exist first.
			lsp.setMsg(this.protokollPersister.msg);
		}

		return this.protokollPersister;
	}

	/**
	 * Erzeugt den LetzteSendungPersister fuer die angegebene Spalte; Unterklassen koennen
	 * hier eine eigene Implementierung liefern.
	 */
	protected LetzteSendungPersister getLetzteSendungPersister(String colu) {
		return new LetzteSendungPersister(colu);
	}
	
	public TrackingPersister getTrackingPersister(){
		if(this.trackingPersister==null){
			// Same pattern as getProtokollPersister, with the column LetzteSendungGpsTrackAPs.
			LetzteSendungPersister lsp = getLetzteSendungPersister("LetzteSendungGpsTrackAPs");
			this.trackingPersister = new TrackingPersister(lsp);
			lsp.setMsg(this.trackingPersister.msg);
		}
		return this.trackingPersister;
	}
	
	public AuftragPersister getAuftragPersister(){
		if(this.auftragPersister==null){
			this.auftragPersister = new AuftragPersister();
		}

		return this.auftragPersister;
	}

	public AboPersister getAboPersister() {
		if(this.aboPersister==null){
			this.aboPersister = new AboPersister();
		}
		return this.aboPersister;
	}

	public FahrzeugPersister getFahrzeugPersister() {
		if(this.fahrzeugPersister==null){
			this.fahrzeugPersister = new FahrzeugPersister();
		}				
		return this.fahrzeugPersister;
	}
	
    public FKDruckPersister getFKDruckPersister(){
    	if(this.fkDruckPersister==null){
    		this.fkDruckPersister = new FKDruckPersister();
    	}
    	return this.fkDruckPersister;
    }
    
    /**
     * Liefert einen DatabaseLoader für den angegebenen Typ zurück (PersisterFactory-Instanz dient dabei
     * als Cache).
     * @param <T> Der Typ der Objekte, welche vom Loader geladen werden sollen
     * @param clazz Die T-Klasseninstanz
     * @return Einen DatabaseLoader zur Erstellung einer Liste von T-Objekten
     */
    @SuppressWarnings("unchecked")
    public <T> DatabaseLoader<T> getDatabaseLoader(Class<T> clazz){
    	// A cached loader is returned unchanged; the cast is unchecked because the map stores
    	// DatabaseLoader<?>.
    	DatabaseLoader<T> loader = (DatabaseLoader<T>) loaders.get(clazz);
    	// Built on every call, but used only when a KursElement loader is created; that loader
    	// gets this object, not the HaltepunktLoader cached for Haltepunkt.class.
    	HaltepunktLoader hp = new HaltepunktLoader();
    	if(loader==null){
    		if(clazz==FG.class){
    			loader = (DatabaseLoader<T>) new FGLoader();
    		}
    		else if(clazz==Fahrkarte.class){
    			loader = (DatabaseLoader<T>) new FahrkarteLoader();
    		}
    		else if(clazz==Tag.class){
    			// Tag and AusSFFTag reuse the persisters from the fields, so the field and the map
    			// point to one object.
    			loader = (DatabaseLoader<T>) getTagPersister();
    		}
    		else if(clazz==AusSFFTag.class){
    			loader = (DatabaseLoader<T>) getSfftPersister();
    		}
    		else if(clazz==HLinie.class){
    			loader = (DatabaseLoader<T>) new HLinieLoader();
    		}
    		else if(clazz==AusFahrt.class){
    			loader = (DatabaseLoader<T>) new FahrtLoader();
    		}
    		else if(clazz==Haltepunkt.class){
    			loader = (DatabaseLoader<T>) new HaltepunktLoader();
    		}
    		else if(clazz==AusKursverlauf.KursElement.class){
    			loader = (DatabaseLoader<T>) new AusKursverlaufLoader(hp);
    		}
    		else if(clazz==AusGueltig.class){
    			loader = (DatabaseLoader<T>) new GueltigLoader();
    		}
    		else{
    			// An unsupported class throws before anything is cached, so later calls for it
    			// throw again.
    			throw new IllegalArgumentException("Es wurde kein DatabaseLoader für den Typ " + clazz.getName() + " gefunden!");
    		}

    		this.loaders.put(clazz, loader);
    	}
    	return loader;
    }
    
    public PreisPersister getPreisPersister() {
        if(this.preisPersister==null){
            this.preisPersister = new PreisPersister();
        }
        return this.preisPersister;
    } 
	
	/**
	 * Each concrete factory must supply this; no caching happens in this class.
	 */
	public abstract FahrtwunschPersister getFahrtwunschPersister();
	
	public StammdatenPersister getStammdatenPersister() {
		// Creates a new StammdatenPersister on every call; it is not cached, and close() does not
		// reach it.
		return new StammdatenPersister();
	}

	public TelegrammPersister getTelegrammPersister() {
		if(this.telegrammPersiter==null){
			this.telegrammPersiter = new TelegrammPersister();
		}
		return this.telegrammPersiter;
	}
	
	public GpsPersister getGpsPersister() {
		if(this.gpsPersister==null){
			this.gpsPersister = new GpsPersister();
		}
		return this.gpsPersister;
	}

	
	public VerkaeuferPersister getVerkaeuferPersister() {
		if(this.verkaeuferPersister==null){
			this.verkaeuferPersister = new VerkaeuferPersister();
		}
		return this.verkaeuferPersister;
	}
}
