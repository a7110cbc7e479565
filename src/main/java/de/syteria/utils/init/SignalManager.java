package de.syteria.utils.init;

import de.syteria.utils.enums.SoundType;
import de.syteria.utils.gps.signal.LocationListenerSyteria;
import de.syteria.utils.gps.signal.OrtungListener;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.ActivityListener;
import de.syteria.utils.signal.ActivityMessageDeployer;
import de.syteria.utils.signal.AusfMessageDeployer;
import de.syteria.utils.signal.AusfuehrungsListener;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.signal.DienstMessageDeployer;
import de.syteria.utils.signal.LocationMessageDeployer;
import de.syteria.utils.signal.OrtungMessageDeployer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Verwaltet die Listener für Signalereignisse und reicht die Ereignisse
 * über die jeweiligen Deployer an sie weiter.
 */
public abstract class SignalManager {
  /**
   * Evaluated once when the class loads. SyteriaFactory.getInstance() must already be set by then,
   * or class initialization fails. Later changes to TAG are not picked up.
   */
  private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_SignalManager";

  /**
   * All sets stay null until init() runs. add, remove and the from* getters need init() first.
   */
  protected Set<ActivityListener> activityListener;
  protected Set<DienstListener> dienstListener;
  protected Set<LocationListenerSyteria> locationListener;
  protected Set<OrtungListener> ortungListener;
  protected Set<AusfuehrungsListener> ausfListener;
  protected Set<SignalListener> signalListener;

  protected DienstMessageDeployer dienstDeployer; 
  protected ActivityMessageDeployer activityDeployer; 
  private Class<?> currentActivity;
  protected OrtungMessageDeployer ortungDeployer;
  protected LocationMessageDeployer locationDeployer;
  protected AusfMessageDeployer ausfDeployer;

  protected ESMProtokoll protokoll;


  protected SignalManager() {
    
  }
  /**
   * Subclasses must call this before using the manager. The sets are synchronized, and duplicates
   * are ignored per equals/hashCode.
   */
  protected void init(){
    activityListener = Collections.synchronizedSet(new HashSet<>());
    dienstListener = Collections.synchronizedSet(new HashSet<>());
    locationListener = Collections.synchronizedSet(new HashSet<>());
    ortungListener = Collections.synchronizedSet(new HashSet<>());
    ausfListener= Collections.synchronizedSet(new HashSet<>());
    signalListener = Collections.synchronizedSet(new HashSet<>());


  // Each deployer is given its own listener set. SignalListeners have no deployer and are notified
  // directly by this class.
  activityDeployer = new ActivityMessageDeployer(activityListener);
  dienstDeployer = new DienstMessageDeployer(dienstListener);
  ortungDeployer = new OrtungMessageDeployer(ortungListener);
  locationDeployer = new LocationMessageDeployer(locationListener);
  ausfDeployer = new AusfMessageDeployer(ausfListener);
  }
  /**
   * Requires init() to have run, since it calls all five deployers.
   */
  protected void doNotUseRunnables() {
    dienstDeployer.doNotUseRunnables();
    activityDeployer.doNotUseRunnables();
    ortungDeployer.doNotUseRunnables();
    locationDeployer.doNotUseRunnables();
    ausfDeployer.doNotUseRunnables();
  }

  /**
   * Schnittstelle, um ein Activityereignis zu melden, welches
   * dann an alle Listener weitergereicht wird.
   *
   */
  public ActivityListener fromActivity() {
    return activityDeployer;
  }

  /**
   * Setzt die aktuelle Activity und meldet den Wechsel an alle SignalListener.
   *
   */
  public final synchronized void activateActivity(Class<?> myClass) {
    currentActivity = myClass;
    // Iterates over a copy, so a listener may add or remove itself during the callback. The copy
    // is taken through the synchronized set's toArray.
    ArrayList<SignalListener> l = new ArrayList<>(signalListener);
    for (SignalListener sl : l) sl.activityChanged(currentActivity);
  }
  
  /**
   * Sendet an alle SignalListener das Signal, dass die Activities sich beenden sollen.
   */

  public final synchronized void activitysMustFinish() {
    ArrayList<SignalListener> l = new ArrayList<>(signalListener);
    for (SignalListener sl : l) sl.activityDoFinish();
  }
  
  /**
   * Deaktiviert die aktuelle Activity, wenn sie die übergebene ist, und meldet den Wechsel.
   */
  public final synchronized void deactivateActivity(Class<?> myClass) {
    // Compares by reference. A late deactivate for a class that is no longer current changes
    // nothing.
    if (null != currentActivity && currentActivity == myClass) {
      currentActivity = null;

      ArrayList<SignalListener> l = new ArrayList<>(signalListener);
      for (SignalListener sl : l) sl.activityChanged(currentActivity);
    }
  }

  /**
   * Signal, um Dienstereignis an alle Listener zu senden
   *
   */
  public DienstListener fromDienst() {
    return dienstDeployer;
  }

  public LocationListenerSyteria fromGps() {
    return locationDeployer;
  }

  public OrtungListener fromOrtung() {
    return ortungDeployer;
  }

  /**
   * Signal, um Ausführungsereignis an alle Listener zu senden
   *
   */
  public AusfuehrungsListener fromAusfuehrung() {
    return ausfDeployer;
  }

  /**
   * True only with at least one Dienst listener registered and an activity set.
   */
  public boolean isActivityActiv() {
    return dienstListener.size() > 0 && null != currentActivity;
  }

  /**
   * Spielt das angegebene System-Signal ab.
   *
   * @see SoundType
   */
  public abstract void play(SoundType klasse);

  public boolean add(AusfuehrungsListener ausf) {
    return ausfListener.add(ausf);
  }

  public boolean add(SignalListener activ) {
    return signalListener.add(activ);
  }

  public boolean remove(SignalListener activ) {
    return signalListener.remove(activ);
  }

  public boolean remove(AusfuehrungsListener dienst) {
    return ausfListener.remove(dienst);
  }

  public boolean add(ActivityListener activ) {
    return activityListener.add(activ);
  }

  public boolean remove(ActivityListener activ) {
    return activityListener.remove(activ);
  }

  public boolean add(DienstListener dienst) {
    return dienstListener.add(dienst);
  }

  public boolean remove(DienstListener dienst) {
    return dienstListener.remove(dienst);
  }

  public boolean add(LocationListenerSyteria dienst) {
    return locationListener.add(dienst);
  }

  public boolean remove(LocationListenerSyteria dienst) {
    return locationListener.remove(dienst);
  }

  public boolean remove(OrtungListener dienst) {
    return ortungListener.remove(dienst);
  }

  public void add(OrtungListener dienst) {
    ortungListener.add(dienst);
  }

  /**
   * Leert alle Listener und beendet die Activity-, Dienst- und Ausführungs-Deployer.
   *
   */
  public void shutdown() {
    // The sets are emptied before the deployers are shut down. The Ortung and Location deployers
    // are not shut down here.
    activityListener.clear();
    dienstListener.clear();
    locationListener.clear();
    ortungListener.clear();
    ausfListener.clear();
    signalListener.clear();
    
    activityDeployer.shutdown();
    dienstDeployer.shutdown();
    ausfDeployer.shutdown();
  }

  public interface SignalListener {
    void activityChanged(Class<?> activity);
    void activityDoFinish();
  }
}
