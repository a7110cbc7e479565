/*
 * Runs a one-time setup screen that asks for a device id, checks it and stores it, then closes
 * with an OK or cancelled result. onCreate builds the prompt window and an inner task; onResume
 * starts the task, which loops showing the prompt and blocking on latches until the dialog
 * delivers input or an exit. A valid id is saved, the checkbox is ticked and a completion dialog
 * leads to RESULT_OK. Pausing, confirmed Back or a cancelled prompt go through abort, which
 * without a valid id deletes the database and closes cancelled.
 */
package de.syteria.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupInputWindow;
import de.syteria.androidutils.activity.widgets.PendingCheckbox;
import de.syteria.androidutils.service.ServiceManagerAndroid;
import de.syteria.androidutils.service.TaskExecutorService;
import de.syteria.androidutils.startup.ESMInitAndroid;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;

import java.util.concurrent.CountDownLatch;

public class InstallActivity extends SyteriaPausableActivity {
	
	
	/**
	 * Set once shutdown begins; onPause then skips abort and finishInstallation returns early, so
	 * the finish() call cannot trigger a second abort.
	 */
	public boolean exiting=false;
	/**
	 * Stays null until onPostExecute stores a valid id; installCompleteForRun depends only on this
	 * field.
	 */
	private String geraeteId=null;
	private SyteriaPopupInputWindow syteriaInputWindow;
	private static String mTAG;
	private SyteriaLogger log;
	private static final String PROMPT_GERAETEID="Eingabe der GeräteId";
	private FetchGeraeteIdTask fetchGeraeteIdTask;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_install);
	    enableEdgeToEdgeSupport(R.id.install_container);
	    LinearLayout installLayout=findViewById(R.id.install_container);
		log=SyteriaLogger.getLogger();
	    mTAG=SyteriaFactory.getInstance().TAG()+"_"+this.getClass().getSimpleName();		
	    String activityName=getResources().getString(R.string.title_activity_install);
	    TextView textView=findViewById(R.id.checkable_textView);
	    textView.setText(activityName);		
		setTitle(activityName);
	    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		syteriaInputWindow = new SyteriaPopupInputWindow("GeräteID?","", MsgBoxStyle.Question,this);
		// OK hands the typed text to the waiting task and releases its input latch.
		syteriaInputWindow.setPositiveButton((dialog, which) -> {
			String input=syteriaInputWindow.getInput();
			fetchGeraeteIdTask.setInput(input);
		});
		// Cancel marks the task as exiting and releases its latch, so the loop ends without
		// validation, returns null and onPostExecute aborts.
		syteriaInputWindow.setNegativeButton((dialog, which) -> {
			fetchGeraeteIdTask.exit();
		});
		syteriaInputWindow.setCancelable(false);
		syteriaInputWindow.setOnKeyListener((dialog, keyCode, event) -> {
			log.d(mTAG,"onKey Event in GeräteId Fenster!");
			// Back with text entered submits it like OK; with an empty field it asks whether to
			// abort. Returning false leaves the key to default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				String input = syteriaInputWindow.getInput();
				if (input.length() > 0)
					fetchGeraeteIdTask.setInput(input);
				else
					InstallActivity.this.onBackPressed();
			}
			return false;
		});
		fetchGeraeteIdTask=new FetchGeraeteIdTask(this);
		geraeteIdCheckBox = new PendingCheckbox(this);
		geraeteIdCheckBox.setText(PROMPT_GERAETEID);
		geraeteIdCheckBox.setChecked(false);
		geraeteIdCheckBox.setLayoutParams(params);
		installLayout.addView(geraeteIdCheckBox);
		log.d(mTAG,"onCreate abgeschlossen - syteriaInputWindow= "+syteriaInputWindow);
	}
	


	@Override
	protected void onResume() {
		log.d(mTAG,"super.onResume wird aufgerufen!");
		super.onResume();		
		// These timer flags stay set while this screen is visible and are removed again in
		// onPause.
		SyteriaFactory.getInstance().addTimerFlag(TimerFlag.STOP_HOLEDATEN_TIMER);
		SyteriaFactory.getInstance().addTimerFlag(TimerFlag.STOP_PROTOKOLL_TIMER);
		SyteriaFactory.getInstance().addTimerFlag(TimerFlag.STOP_VERMSTATUS_TIMER);
		log.d(mTAG,mTAG);
		log.d(mTAG,"onResume gestartet");
		// The task's doInBackground loops, showing the prompt and waiting on latches until a
		// button or the Back key supplies input.
		runOnBackgroundThread(() -> {
			log.d(mTAG,"Starte GeräteIdDialog wird angezeigt!");
			if (syteriaInputWindow==null) 		throw new NullPointerException("syteriaInputWindow=null bei Programmstart!");
			fetchGeraeteIdTask.execute(null);
			log.d(mTAG,"GeräteId wird abgefragt!");
		});	
	}

	@Override
	protected void cleanupForMemoryRelease() {
		
	}

	@Override
	protected String getTag() {
		return mTAG;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void refreshDatenAnzeige(int gezeigteRechnungen) {
	}

	@Override
	protected void onPause() {
		log.d(mTAG,"onPause aufgerufen!");
		super.onPause();
		// Leaving without an explicit exit aborts without the user dialog; even a valid id then
		// closes with RESULT_CANCELED via finishInstallation(false).
		if (!exiting) 
			abort(false);
		SyteriaFactory.getInstance().removeTimerFlag(TimerFlag.STOP_HOLEDATEN_TIMER);
		SyteriaFactory.getInstance().removeTimerFlag(TimerFlag.STOP_PROTOKOLL_TIMER);
		SyteriaFactory.getInstance().removeTimerFlag(TimerFlag.STOP_VERMSTATUS_TIMER);
	}

	@Override
	protected void onDestroy() {
		if (ServiceManagerAndroid.getInstance().isStarted()) {
			SyteriaLogger.getLogger().e(mTAG,"ServiceManager.getInstance().isStarted()="+ServiceManagerAndroid.getInstance().isStarted());
			}
		// Nulled after dismissing so abort's null check skips the window from now on.
		if (syteriaInputWindow!=null) {
			syteriaInputWindow.dismiss();
			syteriaInputWindow=null;
		}
		super.onDestroy();
	}

	private void cancelAlltasks() {
		fetchGeraeteIdTask.shutdown();	
	}
	
	@Override
	public ActivityFehlerAndStatusManager getFehlerManager() {
		return null;
	}


	@Override
	public void onBackPressed() {
		// Yes aborts with the user-facing dialogs; No only closes this question.
		DialogInterface.OnClickListener backListener = (dialog, which) -> {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					InstallActivity.this.abort(true);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
			}
		};
		new AlertDialog.Builder(InstallActivity.this)
				.setMessage("Wollen Sie die Installation abbrechen?")
				.setPositiveButton("Ja", backListener)
				.setNegativeButton("Nein", backListener)
				.show();
	}


	
	public SignalManager getSignalManager() {
		return SyteriaFactory.getInstance().getSignalManager();
	}


	private PendingCheckbox geraeteIdCheckBox;
	
	/**
	 * Install counts as complete only once a valid id has been stored in geraeteId.
	 */
	private boolean installCompleteForRun() {
		return isGeraeteIdValid(geraeteId);
	}

	
	
	/**
	 * Synchronized on the activity, so calls from onPause, dialogs and the task run one at a time.
	 * With userAbort true a dialog is shown before closing; with false the screen closes at once.
	 */
	private synchronized void abort(boolean userAbort) {
		if (installCompleteForRun()) { //Nur wenn Install wirklich durch ist!
			finishInstallation(userAbort);
		} else {
			// Without a valid id the connection's deleteDbOnError is called and the prompt is
			// hidden before closing.
			deleteDbOnError();
			if (syteriaInputWindow!=null) {
				if (syteriaInputWindow.isShowing())
				syteriaInputWindow.hide();
			}
			if (userAbort) {
				AlertDialog.Builder exitDlg = new AlertDialog.Builder(this);
				exitDlg.setMessage("Die Installation wurde abgebrochen. "+
						"Alle Daten wurden wieder gelöscht."+
						"Das Programm kann nun für die Installation erneut gestartet werden.\n"+
						"Prüfen Sie ggf. die Internetverbindung.");
				exitDlg.setTitle("Installation abgebrochen");
				exitDlg.setIcon(R.drawable.dialog_information);
				exitDlg.setNeutralButton("Schließen", (dialog1, which) -> {
					InstallActivity.this.shutdown(false);
					dialog1.dismiss();
				});
				exitDlg.create().show();
			} else {
				InstallActivity.this.shutdown(false);
			}
		}
	} //abort(...)

	/**
	 * Sets exiting first, stops the task, deletes the database again if no valid id is held, then
	 * reports success as RESULT_OK or otherwise RESULT_CANCELED.
	 */
	private void shutdown(boolean success) {
		exiting = true;
		cancelAlltasks();
		if (!installCompleteForRun())
			deleteDbOnError();
		if (success)
			setResult(Activity.RESULT_OK);
		else
			setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void deleteDbOnError() {
		SyteriaFactory.getInstance().getConn().deleteDbOnError();
	}

	private void finishInstallation(boolean showDialog) {	
		// Guards against a second completion once shutdown has started.
		if (exiting) 
			return;
		if (showDialog) {
			runOnUiThread(() -> {
				AlertDialog.Builder exitDlg = new AlertDialog.Builder(this);
				exitDlg.setMessage("Die Installation ist abgeschlossen."+
						" Die App wird nun gestartet.");
				exitDlg.setTitle("Installation abgeschlossen");
				exitDlg.setIcon(R.drawable.dialog_information);
				exitDlg.setNeutralButton("App starten", (dialog1, which) -> {
					dialog1.dismiss();
					shutdown(true);
				});
				exitDlg.create().show();
			});
			} else {
				runOnUiThread(() -> shutdown(false));
				}
	}
	
	private boolean isGeraeteIdValid(String geraeteId) {
		if (geraeteId==null) return false;
		return GeraeteId.pruefRechnerName(geraeteId.toUpperCase(ESMInit.LOCALE));
	}

	/**
	 * Blocking prompt loop: each round creates fresh latches, asks the UI thread to show the
	 * dialog, then waits for the dialog to appear and then for input or exit.
	 */
	private class FetchGeraeteIdTask extends TaskExecutorService<Void,String> {
		private final InstallActivity activity;
		/**
		 * Separate from the activity's exiting flag and set only by exit(); volatile so writes
		 * from the dialog callbacks are seen by the waiting loop.
		 */
		private volatile boolean exiting = false;
		private volatile String currentInput = "";
		private volatile boolean isInputValid = false;
		private CountDownLatch inputLatch;
		private CountDownLatch uiLatch;

		public FetchGeraeteIdTask(InstallActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Void voids) {
			Thread.currentThread().setName(getClass().getSimpleName());
			while (!exiting && !isInputValid) {
				// New latches every round because a CountDownLatch cannot be reset; setInput and
				// exit count down whichever inputLatch is current.
				inputLatch = new CountDownLatch(1);
				uiLatch = new CountDownLatch(1);
				showInputDialog();
				try {
					// Waiting on uiLatch first ensures this round's dialog is shown and the old
					// input cleared before input is awaited.
					uiLatch.await();
					inputLatch.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // Reset interrupted flag
					return null;
				}
				// Input is validated only when the round ended through setInput, not through exit.
				if (!exiting) {
					validateInput();
				}
			}
			// Returns the id upper-cased without spaces, e.g. input "ab 12" gives "AB12"; null
			// tells onPostExecute the prompt was cancelled or interrupted.
			return isInputValid ? currentInput.toUpperCase(ESMInit.LOCALE).replaceAll(" ", "") : null;
		}

		private void showInputDialog() {
			if (activity.isFinishing()) return;
			activity.runOnUiThread(() -> {
				StringBuilder builder = new StringBuilder();
				// A non-empty input still in place here failed validation, so an error line is
				// added and currentInput cleared, showing the message once per failed attempt.
				if ((!isInputValid) && (!currentInput.isEmpty())) {
					builder.append("Die GeräteId war ungültig!\n"+
							"Versuchen Sie es erneut oder brechen Sie den Installationsvorgang ab.\n");
					currentInput="";
				}
				builder.append(activity.getResources().getString(R.string.geraeteIdPrompt));
				activity.syteriaInputWindow.setText(builder.toString());
				activity.syteriaInputWindow.show();
				// Released only after show(), so the background loop waits for input only once the
				// dialog is up.
				uiLatch.countDown();
			});
		}

		private void validateInput() {
			// Spaces are stripped before checking, matching the form doInBackground returns.
			String cleanInput = currentInput.replaceAll(" ", "");
			if (isGeraeteIdValid(cleanInput)) {
				isInputValid = true;
			}
		}
		
		@Override
		protected void onPostExecute(String geraeteId)  {
			// Exit or a null result ends in abort(true); since no id was stored, the database is
			// deleted and the cancellation dialog shown.
			if (exiting || geraeteId==null) 
				activity.runOnUiThread(() -> activity.abort(true));
			else{
				// Stored before finishInstallation runs so installCompleteForRun sees a valid id.
				InstallActivity.this.geraeteId=geraeteId;
				GlobalDefinition.getInstance().dbInitWertSetzen("", InitKey.PPC_GeraeteId,geraeteId,0,0,ESMFormat.defaultMinTime(),false,false);
				activity.runOnUiThread(() -> activity.geraeteIdCheckBox.setChecked(true));
				//Protokoll neu initialisieren, mit geänderter geraeteId!:
				try {((ESMInitAndroid)ESMInit.getInstance()).setStatus(AppStatus.STARTING);
					SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.IMMER, InstallActivity.class,
							this.getClass().getSimpleName(),ESMProtokoll.Kenn.PROG,
							"GeräteId "+geraeteId+" gespeichert. Beende Installation.", ESMProtokoll.Typ.MELDUNG, null);
				} catch (Exception e) {
					SyteriaLogger.getLogger().w(mTAG,"Kann Protokoll nicht neu Initialisieren.",e);
				}
				// Shows the completion dialog whose button closes the screen with RESULT_OK.
				activity.runOnUiThread(() -> activity.finishInstallation(true));
			}
		}
		
		public void setInput(String input) {
			this.currentInput = input;
			// Releases the current round's input latch, so doInBackground validates the new text.
			inputLatch.countDown();
		}
		
		public void exit() {
			exiting = true;
			inputLatch.countDown();
		}
	}
}
