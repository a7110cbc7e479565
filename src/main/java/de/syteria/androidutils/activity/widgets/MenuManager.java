/*
 * Handles the activity's options-menu entries and builds the dialogs behind them: an info box, an
 * options dialog and a reset confirmation. The activity is held weakly and re-checked before the
 * dialogs that need it. Settings in the options dialog are read from GlobalDefinition and written
 * straight back as soon as a control changes. The test-day value is written on a single-thread
 * executor, and the display is then refreshed on the UI thread. Extra info-box items are kept in a
 * list, sorted by index and merged between the fixed fields in one forward pass, with currentItem
 * as a look-ahead shared with addItemsToMsg.
 */
package de.syteria.androidutils.activity.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.SoundType;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.ActivityListener;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuManager {
	
	/**
	 * One extra title and text block for the info dialog. Its index picks the slot among the fixed
	 * fields: 0 before the device id, 1 before the program, 2 before the Android version, 3 before
	 * the ESM version and 4 before the last data fetch. Any other value places it after the last
	 * data fetch.
	 */
	public static class InfoBoxItem {
		/**
		 * Defaults to -1. That value sorts ahead of every slot number and matches none, so while
		 * such an item is present, it and every item sorted after it are printed at the end.
		 */
		private int index = -1;
		private final String title;
		private final String text;

		public InfoBoxItem(String title, String text) {
			// Newlines become <br /> because the dialog renders the combined text as HTML; a null
			// title or text throws NullPointerException here.
			this.title = title.replace("\n", "<br />");
			this.text = text.replace("\n", "<br />");
		}

		public InfoBoxItem(String title, String text, int index) {
			this(title, text);
			this.index = index;
		}
	}
	/**
	 * Orders items by ascending index so that each slot's items are adjacent when showInfoBox
	 * walks them once.
	 */
	private static class InfoBoxItemSorterByIndex implements Comparator<InfoBoxItem> {
		@Override
		public int compare(InfoBoxItem lhs, InfoBoxItem rhs) {
			return lhs.index - rhs.index;
		}
	}
	/**
	 * Held weakly so the manager does not keep the activity alive; the menu actions re-read it and
	 * skip their work when it is gone or finishing.
	 */
	private WeakReference<SyteriaPausableActivity> activity;
	private ESMProtokoll protokoll;
	private final ActivityListener activityListener;
	private final StatusProperties status;
	/**
	 * Registered extra items; they are sorted in place each time the info box is shown, so
	 * insertion order does not matter.
	 */
	private final List<InfoBoxItem> additionalItems;
	/**
	 * The item already taken from the iterator but not yet printed, or null when none is pending.
	 */
	private InfoBoxItem currentItem = null;
	/**
	 * Single thread, so test-day writes from quick picker changes run one at a time in the order
	 * they were submitted.
	 */
	private final ExecutorService testTagExecutor = Executors.newSingleThreadExecutor();

	public MenuManager(SyteriaPausableActivity activity, ESMProtokoll protokoll, ActivityListener activityListener, StatusProperties status) {
		this.activity = new WeakReference<>(activity);
		this.additionalItems = new ArrayList<>();
		this.protokoll = protokoll;
		this.activityListener = activityListener;
		this.status = status;

		ByRefBoolean gefunden = new ByRefBoolean(true);
		GlobalDefinition ini = GlobalDefinition.getInstance();

		ini.dbInitBooleanHolen("", InitKey.PPC_ResetStammdaten, gefunden);
		
	}
	
	/**
	 * Stops the executor, though already queued writes still run, and drops the activity and
	 * logger references, so this belongs at the end of the manager's use.
	 */
	public void shutdown() {
		testTagExecutor.shutdown();
		activity = null;
		protokoll = null;
	}

	/**
	 * Returns true when the item was handled here and false otherwise, following the options-menu
	 * contract.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		ByRefBoolean gefunden = new ByRefBoolean(true);
		GlobalDefinition ini = GlobalDefinition.getInstance();
		SyteriaPausableActivity a;
		
		// The PPC_OhneOptionen value is read into gefunden, which starts as true; the options
		// entry opens its dialog only while it holds true and otherwise returns false as
		// unhandled.
		ini.dbInitBooleanHolen("", InitKey.PPC_OhneOptionen, gefunden);

		int itemId = item.getItemId();
		if (itemId == R.id.menu_info) {
			showInfoBox();
			return true;
		}
		if (itemId == R.id.menu_update) {
			updateDataManually("Menü.Update");
			return true;
		}
		if (itemId == R.id.menu_options) {
			if (gefunden.getValue()) {
				showOptions();
				return true;
			}
			return false;
		}
		if (itemId == R.id.menu_testton) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, MenuManager.class, "testton ", ESMProtokoll.Kenn.PROG, "Testklingeln ausgelöst", ESMProtokoll.Typ.MELDUNG, null);
			SyteriaFactory.getInstance().getSignalManager().play(SoundType.NEUER_AUFTRAG);
			return true;
		}
		// Both legal entries open a web page through an ACTION_VIEW intent only while the activity
		// is alive; the item counts as handled either way.
		if (itemId == R.id.menu_datenschutz) {
			a = activity.get();
			if (a != null && !a.isFinishing()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/datenschutzterminal"));
				a.startActivity(intent);
			}
			return true;
		}
		if (itemId == R.id.menu_impressum) {
			a = activity.get();
			if (a != null && !a.isFinishing()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/impressum"));
				a.startActivity(intent);
			}
			return true;
		}
		if (itemId == R.id.menu_resetStammdaten) {
			prepareresetStammdaten();
			return true;
		}
		return false;
	}
	
	/**
	 * Asks for confirmation first; the reset runs only from the positive button and uses the
	 * activity captured when the dialog was built.
	 */
	private void prepareresetStammdaten() {
		final SyteriaPausableActivity currentActivity = activity.get();
		AlertDialog.Builder allDialog = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Info, currentActivity);
		allDialog.setTitle(R.string.label_stammdaten_zurueck);
		allDialog.setMessage(R.string.msg_stammdatenzurueckgesetzt_info);
		allDialog.setPositiveButton(R.string.label_yes, (dialog, which) -> resetStammdaten(currentActivity));
		allDialog.setNegativeButton(R.string.label_no, null);
		allDialog.show();
	}

	private void resetStammdaten(Activity activity) {
		// An empty error string from resetDatabase means success and selects the localized message
		// with the app name. Any other result is reported with the error text appended. Either
		// message is both logged and shown.
		String fehler = PersisterFactory.getInstance().getStammdatenPersister().resetDatabase();
		String neutraltext = fehler.isEmpty() ? activity.getString(R.string.msg_stammdatenzurueckgesetzt, activity.getString(R.string.app_name))
			: "Fehler beim zurücksetzen der Stammdaten " + fehler;

		protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "resetStammdaten ", ESMProtokoll.Kenn.PROG, neutraltext, ESMProtokoll.Typ.MELDUNG, null);
		AlertDialog.Builder allDialog = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Info, activity);
		allDialog.setTitle(R.string.label_stammdaten);
		allDialog.setNeutralButton(R.string.label_ok, null);
		allDialog.setMessage(neutraltext);
		allDialog.show();
	}

	/**
	 * Each setup method reads its current value and wires a listener that writes changes back at
	 * once, so the OK button only closes the dialog.
	 */
	private void showOptions() {
		SyteriaPausableActivity a = this.activity.get();
		if (a == null || a.isFinishing())
			return;
		GlobalDefinition initDict = GlobalDefinition.getInstance();
		View view = a.getLayoutInflater().inflate(R.layout.dialog_options, null);
		setupAlarmton(view, initDict, a);
		// These two switches are wired only when SyteriaFactory.isoedi() is false.
		if (!SyteriaFactory.isoedi()) {
			setupVorschauklingeln(view, initDict);
			setzeGeloeschteAuftraege(view, initDict, a);
		}
		setupTestTag(view, initDict, a);

		AlertDialog.Builder allDialog = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Info, a);
		allDialog.setTitle(R.string.label_options);
		allDialog.setView(view);
		allDialog.setNeutralButton(R.string.label_ok, null);
		allDialog.show();
	}

	private void setupVorschauklingeln(View view, final GlobalDefinition ini) {
		ByRefBoolean wert = new ByRefBoolean(true);
		SwitchCompat vorschauklingeln = view.findViewById(R.id.switchvorschauklingeln);

		ini.dbInitBooleanHolen("", InitKey.LOCAL_Vorschauklingeln, wert);
		vorschauklingeln.setChecked(wert.getValue());
		// Stores the flag as "1" or "0", stamped with the current time, as soon as the switch is
		// flipped.
		vorschauklingeln.setOnCheckedChangeListener((buttonView, isChecked) -> {
			String s = isChecked ? "1" : "0";
			ini.dbInitWertSetzen("", InitKey.LOCAL_Vorschauklingeln, s, 0, 0, ESMFormat.now(), false, false);});
	}


	private void setzeGeloeschteAuftraege(View view, final GlobalDefinition ini, SyteriaPausableActivity a) {
		ByRefBoolean wert = new ByRefBoolean(true);
		SwitchCompat geloeschtemarkierung = view.findViewById(R.id.switchgeloeschteauftraege);

		ini.dbInitBooleanHolen("", InitKey.LOCAL_ZeigeGeloeschteAuftraege, wert);
		geloeschtemarkierung.setChecked(wert.getValue());
		// Besides storing the flag, logs the new Ja/Nein value and refreshes the activity's data
		// display with -1 so the list is rebuilt under the new setting.
		geloeschtemarkierung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String s;
				String J_N;
				if (isChecked){
					s = "1";
					J_N = "Ja";
				}
				else {
					s = "0";
					J_N = "Nein";
				}
				ini.dbInitWertSetzen("", InitKey.LOCAL_ZeigeGeloeschteAuftraege, s, 0, 0, ESMFormat.now(), false, true);
				StringBuilder sb = new StringBuilder();
				sb.append("Geändert: \"Löschungen anzeigen Nein/Ja\" auf ");
				sb.append(J_N);

				protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "setzeGeloeschteAuftraege ", ESMProtokoll.Kenn.PROG, sb, ESMProtokoll.Typ.MELDUNG, null);
				a.refreshDatenAnzeige(-1);
			}
		});
	}

	private void setupTestTag(View view, final GlobalDefinition ini, final SyteriaPausableActivity a) {
		ByRefInteger anzahl = new ByRefInteger(0);
		final String[] moeglicheServerNamen = ESMInit.getInstance().getVDVServerNames();
		// The current count is read only for the first server name, so the array must hold at
		// least one entry. If no value is found, the picker and its label are hidden and never
		// wired.
		boolean gefunden = ini.dbInitIntHolen(moeglicheServerNamen[0], InitKey.PPC_TestAnzeige, anzahl);
		TextView lblTestTage = view.findViewById(R.id.textViewLblTestTage);
		NumberPicker numPicker = view.findViewById(R.id.numberPickerTestTage);
		numPicker.setMinValue(0);
		numPicker.setMaxValue(5);
		if (!gefunden) {
			lblTestTage.setVisibility(View.INVISIBLE);
			numPicker.setVisibility(View.INVISIBLE);
		} else {
			// Clamps the stored value into the picker's 0..5 range; for example, 7 shows as 5 and
			// -2 as 0.
			numPicker.setValue(Math.max(0, Math.min(anzahl.getValue(), 5)));
			final ExecutorService executorService = testTagExecutor;
			numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public synchronized void onValueChange(NumberPicker picker, int oldVal, final int newVal) {
							// The writes run off the UI thread. The new value is stored for every
							// server name with ESMFormat.defaultMinTime() as its time, and only
							// afterwards is the display refreshed back on the UI thread.
							executorService.submit(() -> {
								String s = String.valueOf(newVal);
								Calendar nextDay = ESMFormat.defaultMinTime();
								for (String moeglicherServerName : moeglicheServerNamen) {
									ini.dbInitWertSetzen(moeglicherServerName, InitKey.PPC_TestAnzeige, s, nextDay);
								}
								a.runOnUiThread(() -> {
									a.refreshDatenAnzeige(-1);
								});
							});
						}

					});
		}
	}

	private void setupAlarmton(View view,final GlobalDefinition ini, SyteriaPausableActivity a) {
		ByRefBoolean wert = new ByRefBoolean(true);
		SwitchCompat alarmTon = view.findViewById(R.id.switchAlarmTon);

		ini.dbInitBooleanHolen("", InitKey.LOCAL_AlarmEinAus, wert);
		alarmTon.setChecked(wert.getValue());
		// Turning the alarm off also disables the activity's error manager, and turning it on
		// re-enables it; this step is skipped when the activity has no error manager.
		alarmTon.setOnCheckedChangeListener((buttonView, isChecked) -> {
			String s = isChecked ? "1" : "0";
			ini.dbInitWertSetzen("", InitKey.LOCAL_AlarmEinAus, s, 0, 0, ESMFormat.now(), false, false);
			ActivityFehlerAndStatusManager fehlerManager = a.getFehlerManager();
			if (fehlerManager != null)
				fehlerManager.setFehlerDisabled(!isChecked);});
	}

	/**
	 * Builds HTML text from fixed device and program fields, with the extra items woven in by
	 * index, and shows it in a scrollable dialog. For items of index 1 and 4 the order is: device
	 * id, item 1, program, Android version, ESM version, item 4, last data fetch.
	 */
	public void showInfoBox() {
		final Activity a = activity.get();
		if (a == null || a.isFinishing())
			return;
		Collections.sort(additionalItems, new InfoBoxItemSorterByIndex());
		StringBuilder msg = new StringBuilder();
		Iterator<InfoBoxItem> items = new ArrayList<>(additionalItems).iterator(); // Create a copy of the list and an iterator over that list.
		// Primes the look-ahead, because addItemsToMsg expects currentItem to hold the next
		// unprinted item.
		currentItem = items.hasNext() ? items.next() : null;

		addItemsToMsg(msg, items, 0);

		// A blank line separates index-0 items from the device id, and it is added only when such
		// items were printed.
		if (msg.length() > 0)
			appendLine(msg, null);

		appendLine(msg, "<b>GeräteId:</b>");

		ESMInit initDict = ESMInit.getInstance();

		appendLine(appendLine(msg, initDict.getGeraeteID().toString()), null);

		addItemsToMsg(msg, items, 1);

		appendLine(msg, "<b>Programm:</b>");
		appendLine(appendLine(msg, SyteriaFactory.getInstance().getProgname()), null);

		addItemsToMsg(msg, items, 2);
		appendLine(msg, "<b>Android Version:</b>");
		appendLine(appendLine(msg, initDict.getAndroidVersion()), null);

		addItemsToMsg(msg, items, 3);
		appendLine(msg, "<b>ESM Version:</b>");
		appendLine(appendLine(msg, initDict.getVersionStr()), null);
		addItemsToMsg(msg, items, 4);

		appendLine(msg, "<b>Letzter Datenabruf:</b>");
		// A last update equal to the default minimum time means no fetch has happened yet, and it
		// is shown as " - ".
		appendLine(appendLine(msg, status.getLastDataUpdate().equals( ESMFormat.defaultMinTime().getTime() ) ? " - " : ESMFormat.esmZeit(status.getLastDataUpdate())), null);

		// Whatever is left matched no slot, such as indices above 4 or negative ones, and it is
		// appended after the last fetch time.
		if (currentItem != null)
			addItemToText(msg, currentItem);
		while (items.hasNext()) {
			addItemToText(msg, currentItem = items.next());
		}

		Set<ActivityFehlerAndStatusManager.FehlerObject> fehler = ActivityFehlerAndStatusManager.getAktiveFehler();
		if (!fehler.isEmpty())
			appendLine(msg, "<b>Akute Fehler:</b>");
		for (ActivityFehlerAndStatusManager.FehlerObject f : fehler) {
			// Prefixes the error number only when it is positive and not already in the text:
			// number 12 with text "Timeout" gives "12: Timeout", while "Fehler 12" stays as it is.
			// Without any text, the enum name is printed.
			if (f.getFehlerNr() > 0 && (f.getText() == null || !f.getText().contains(String.valueOf(f.getFehlerNr()))))
				msg.append(f.getFehlerNr()).append(": ");
			msg.append(f.getText() != null ? f.getText() : f.getFehler().name());
			appendLine(msg, null);
		}

		AlertDialog.Builder allDialog = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Info, a);
		allDialog.setTitle("Info");
		Spanned text = fromHtml(msg.toString());

		ScrollView scrollView = new ScrollView(a);
		TextView content = new TextView(a);
		content.setPadding(30, 30, 30, 30);
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		content.setText(text);
		scrollView.addView(content);
		allDialog.setView(scrollView);

		allDialog.setPositiveButton(R.string.label_ok, null);
		// The activity may have finished while the text was built, so it is checked again right
		// before showing.
		if (this.activity.get() == null || this.activity.get().isFinishing())
			return;
		allDialog.show();
	}

	/**
	 * Appends s, if given, plus one HTML line break, and returns the same builder so that calls
	 * can nest; a null or empty s yields just a blank line.
	 */
	private StringBuilder appendLine(StringBuilder msg, String s) {
		if (s != null && !s.isEmpty())
			msg.append(s);
		msg.append("<br/>");
		return msg;
	}

	private Spanned fromHtml(String text) {
		if (text == null)  return new SpannableString("");
		// API 24 and later need an explicit mode; legacy mode matches the older single-argument
		// parse.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(text);
		}
	}

	/**
	 * Asks the listener for a manual refresh and logs the caller, using the activity's class while
	 * it is alive and MenuManager's class otherwise.
	 */
	public void updateDataManually(final String caller) {
		Activity a = activity.get();
		Class<?> c = a != null ? a.getClass() : this.getClass();
		activityListener.activityManuelleAktualisierung();
		protokoll.write(ESMProtokoll.Stufe.IMMER, c, "updateDataManually ", ESMProtokoll.Kenn.PROG, "Update geklickt durch \"" + caller + "\"", ESMProtokoll.Typ.MELDUNG, null);
	}

	/**
	 * Prints the pending item and every following one while they carry this index, leaving the
	 * first non-matching item pending in currentItem. If the iterator ran out on a matching item,
	 * currentItem is cleared so that showInfoBox does not print it a second time at the end.
	 */
	private void addItemsToMsg(StringBuilder msg, Iterator<InfoBoxItem> items, int index) {
		if (currentItem != null && currentItem.index == index) {
			do {
				addItemToText(msg, currentItem);
			} while (items.hasNext() && (currentItem = items.next()).index == index);
		}
		if (!items.hasNext() && currentItem != null && currentItem.index == index)
			currentItem = null;
	}


	private void addItemToText(StringBuilder msg, InfoBoxItem item)
	{
		msg.append("<br /><b>").append(item.title).append("</b>").append("<br />").append(item.text);
	}

	public boolean add(InfoBoxItem itemToAdd) {
		return additionalItems.add(itemToAdd);
	}

	/**
	 * InfoBoxItem does not override equals, so only the same instance that was added is removed.
	 */
	public boolean remove(InfoBoxItem itemToRemove) {
		return additionalItems.remove(itemToRemove);
	}

	public void clear() {
		additionalItems.clear();
	}
}
