/*
 * Builds and recycles the detail view for one stop entry (an FwWrapper) and its passenger groups
 * (a list of FG) in a list adapter. fillLines inflates a TableLayout, optionally puts a stop
 * header row and a guest row on top, then fills price, surcharge, tariff zone, phone, message and
 * service rows for each group through fillLine, appending the rows of every later group to the
 * same table. Inner holder classes cache the row views, and the first FgHolder also collects the
 * filled TextViews of all groups, so recoloring, strike-through for status L and reveal toggles
 * reach every group. Most header and color methods read holder directly, so fillLines must run
 * before them.
 */
package de.syteria.ansatcomdiscomp.activity.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.syteria.androidutils.activity.SyteriaActivity;
import de.syteria.androidutils.activity.widgets.ListAdapter;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.FwWrapper;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.log.ESMProtokoll;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DetailViewHolder<T extends Activity & SyteriaActivity> {

	/**
	 * Inflates the table, the guest row, the header row and one extra table per additional
	 * passenger group on each fillLines call.
	 */
	private LayoutInflater inflator;
	/**
	 * String.format pattern applied to each price with a single argument; for example, "%.2f"
	 * turns 3.5 into "3.50".
	 */
	private String currencyFormat;
	/**
	 * List position of this entry, reported by toString and getHaltestelleIndex and changeable
	 * through setHstIndex.
	 */
	private int indexOfHstName;
	/**
	 * Holders in the same order as fgs, so index i pairs a holder with its group in
	 * updateFgHoldersToRevealState; stays empty when the whole table is hidden.
	 */
	private List<FgHolder> fgHolders;
	private FwWrapper fw;
	/**
	 * Holder of the first group; it owns the table returned by getView, the optional header row
	 * and guest row, and the aggregated text views.
	 */
	private FgHolder holder;
    /**
     * Non-zero turns on the printability icons for ticket and surcharge in fillLine.
     */
    private int ppcMitFahrkartenDruck;
    /**
     * When true and a phone number exists, the phone row of the first group is shown.
     */
    private final boolean ppcAnzeigeTelefon;
    /**
     * True shows real guest, phone, message, ticket and luggage text; false shows the anonymized
     * string resources instead.
     */
    private final boolean anonymisierungDisabled;
	/**
	 * Source of the string resources used for anonymized text.
	 */
	private T activity;
	/**
	 * Groups from the last fillLines call, read again when the reveal state changes.
	 */
	private List<FG> fgs;
	

	/**
	 * Caches the rows of one passenger group. The first group's rows stay inside the inflated
	 * table, while later groups have their rows moved into that table by fillLines.
	 */
	private class FgHolder {
		private GastNameView gast;
		private HaltestelleView haltestelleView;
		private TableLayout layoutTotal;
		/**
		 * Text views that take the common text color and strike-through. It starts with the four
		 * price-line texts and grows as fillLine shows optional rows.
		 */
		private List<TextView> includedTextViews;
		private PreisstufeLine preisstufe;
		private ZuschlagLine zuschlag;
		private VonTarifzone vontarifzone;
		private NachTarifzone nachTarifzone;
		private TableRow telefon;
		private TableRow nachricht;
		private TableRow abbringerText;
		private TableRow zubringerText;
		private TableRow service;
		
		/**
		 * Looks up every row by ID inside the given table, so the table must come from
		 * R.layout.detail_list_item; gast and haltestelleView are set later by fillLines.
		 */
		public FgHolder(final TableLayout view) {
			layoutTotal = view;
			includedTextViews = new ArrayList<TextView>();

			preisstufe = new PreisstufeLine((TableRow) view.findViewById(R.id.row_preisstufe));
			includedTextViews.add(preisstufe.txtFahrkarte);
			includedTextViews.add(preisstufe.personCount);
			includedTextViews.add(preisstufe.preis);
			includedTextViews.add(preisstufe.preisstufe);

			zuschlag = new ZuschlagLine((TableRow) view.findViewById(R.id.row_zuschlag));
			vontarifzone = new VonTarifzone((TableRow) view.findViewById(R.id.row_vontarifzone));
			nachTarifzone = new NachTarifzone((TableRow) view.findViewById(R.id.row_nachtarifzone));

			telefon = (TableRow) view.findViewById(R.id.row_telefon);
			nachricht = (TableRow) view.findViewById(R.id.row_nachricht);
			abbringerText = (TableRow) view.findViewById(R.id.row_abbringerText);
			zubringerText = (TableRow) view.findViewById(R.id.row_zubringerText);
			service = (TableRow) view.findViewById(R.id.row_service);
		}

		/**
		 * gast is null for later groups and for hidden entries, hence the check.
		 */
		public void setTextColor(final int color) {
			if (gast != null) {
				gast.setTextColor(color);
			}
			for (TextView curTV : includedTextViews) {
				curTV.setTextColor(color);
			}
		}
		
		
	}

	/**
	 * Guest row showing the guest name, an icon and, for alighting passengers, a negative person
	 * count.
	 */
	private class GastNameView {
		private TableRow row;
		public TextView gastName;
		private ImageView image;
		public TextView gastAusstiegPersAnz;

		public GastNameView(final TableRow row) {
			this.row = row;
			image = (ImageView) row.findViewById(R.id.imageView1);
			gastName = (TextView) row.findViewById(R.id.text_gastname);
			gastAusstiegPersAnz = (TextView) row.findViewById(R.id.textView1);
		}
		
		/**
		 * Only the name takes the color; the alighting count keeps its own color.
		 */
		public void setTextColor(final int color) {
			gastName.setTextColor(color);
		}

		/**
		 * A count of 3 shows "-3"; the view is made visible the first time a count is set.
		 */
		public void setAussteigerPersonCount(int i) {
			gastAusstiegPersAnz.setText("-" + i);
			if (gastAusstiegPersAnz.getVisibility() != View.VISIBLE) {
				gastAusstiegPersAnz.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Price-level line with person count, ticket name, price level, price and a right-hand
	 * printability icon.
	 */
	private class PreisstufeLine {
		private TableRow row;
		public TextView personCount;
		public TextView preisstufe;
		public TextView preis;
		public TextView txtFahrkarte;
		private ImageView imgRight;

		public PreisstufeLine(final TableRow row) {
			this.row = row;
			personCount = (TextView) row.findViewById(R.id.TextPersonCount);
			preisstufe = (TextView) row.findViewById(R.id.TextPreisstufe);
			preis = (TextView) row.findViewById(R.id.textPreisstufePreis);
			txtFahrkarte = (TextView) row.findViewById(R.id.TextPreisstufeFK);
			imgRight = (ImageView) row.findViewById(R.id.imagePreisstufeRight);
		}
	}

	/**
	 * Surcharge line. A null row leaves every view field null, which the strike-through loop then
	 * passes as a null TextView.
	 */
	private class ZuschlagLine {
		private TableRow row;
		public TextView zuPreis;
		public TextView txtName;
		private ImageView imgRight;

		public ZuschlagLine(final TableRow row) {
			this.row = row;
			if (row != null) {
				zuPreis = (TextView) row.findViewById(R.id.TextZuschlagPreis);
				txtName = (TextView) row.findViewById(R.id.TextZuschlagName);
				imgRight = (ImageView) row.findViewById(R.id.imageZuschlagRight);
			}
		}
	}

	/**
	 * Destination tariff zone line with number, name and label; filled only in detail mode 2.
	 */
	private class NachTarifzone {
		private TableRow row;
		public TextView nachtarifzoneps;
		public TextView nachtarifzonebez;
		public TextView nachtarifzonelbl;

		public NachTarifzone(final TableRow row) {
			this.row = row;
			if (row != null) {
				nachtarifzoneps = (TextView) row.findViewById(R.id.Textnachtarifzoneps);
				nachtarifzonebez = (TextView) row.findViewById(R.id.Textnachtarifzonebez);
				nachtarifzonelbl = (TextView) row.findViewById(R.id.lblnachtarifzone);
			}
		}
	}

	/**
	 * Origin tariff zone line, the counterpart of NachTarifzone.
	 */
	private class VonTarifzone {
		private TableRow row;
		public TextView vontarifzoneps;
		public TextView vontarifzonebez;
		public TextView vontarifzonelbl;

		public VonTarifzone(final TableRow row) {
			this.row = row;
			if (row != null) {
				vontarifzoneps = (TextView) row.findViewById(R.id.Textvontarifzonenr);
				vontarifzonebez = (TextView) row.findViewById(R.id.Textvontarifzonebez);
				vontarifzonelbl = (TextView) row.findViewById(R.id.lblvontarifzonevon);
			}
		}
	}

	/**
	 * Optional header row with time, stop name and stop icon, created only when fillLines is
	 * called with showLine true.
	 */
	private class HaltestelleView {
		private TableRow row;
		public TextView uhrzeit;
		public TextView name;
		public ImageView hstImage;

		public HaltestelleView(final TableRow row) {
			this.row = row;
			uhrzeit = (TextView) row.findViewById(R.id.textHaltestelleZeit);
			name = (TextView) row.findViewById(R.id.textHaltestelleName);
			hstImage = (ImageView) row.findViewById(R.id.imageHst);
		}

		public void setTextColor(final int color) {
			uhrzeit.setTextColor(color);
			name.setTextColor(color);
		}
	}

	/**
	 * Stores the settings only; no view exists until fillLines runs.
	 */
	public DetailViewHolder(final LayoutInflater inflator,
			final int indexOfHstName, final String currencyFormat,
			final int ppcMitFahrkartenDruck, final boolean ppcAnzeigeTelefon,
			final boolean anonymisierungDisabled,
			final T activity) {
		this.inflator = inflator;
		this.ppcMitFahrkartenDruck = ppcMitFahrkartenDruck;
		this.ppcAnzeigeTelefon = ppcAnzeigeTelefon;
		this.anonymisierungDisabled = anonymisierungDisabled;

		this.currencyFormat = currencyFormat;
		this.indexOfHstName = indexOfHstName;
		this.activity = activity;
	}

	public int getHaltestelleIndex() {
		return this.indexOfHstName;
	}

	public void setHstIndex(final int index) {
		this.indexOfHstName = index;
	}

	/**
	 * A visible header yields "HEAD: <time> - <name>; Position=n". Otherwise, including when no
	 * header was ever built, it prints the position and the wrapped entry.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (holder != null && holder.haltestelleView != null && holder.haltestelleView.row.getVisibility() == View.VISIBLE) {
			sb.append("HEAD: ")
			.append(holder.haltestelleView.uhrzeit.getText())
			.append(" - ").append(holder.haltestelleView.name.getText())
			.append("; Position=").append(indexOfHstName);
		} else {
			sb.append("Unused Position=").append(indexOfHstName)
			.append(": ").append(fw);
		}
		return sb.toString();
	}

	/**
	 * Does nothing before the first fillLines call. Group rows get the standard background with
	 * black text, and the header keeps the title background with white text.
	 */
	public void setDefaultColors() {
		if (holder != null) {
			holder.layoutTotal
					.setBackgroundResource(ListAdapter.COLOR_STANDARD_BG);
			setTextColor(Color.BLACK);
			if (holder.haltestelleView != null) {
				holder.haltestelleView.row
						.setBackgroundResource(ListAdapter.COLOR_TITLE);
				holder.haltestelleView.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Needs holder to be set, which every caller has either checked or assumes.
	 */
	private void setTextColor(final int color) {
		this.holder.setTextColor(color);
	}

	/**
	 * Needs a prior fillLines call because holder is used directly. The header takes the same
	 * selected background as the body, and all text turns white.
	 */
	public void setSelectedColors() {
		holder.layoutTotal.setBackgroundResource(ListAdapter.COLOR_SELECTED_BG);
		setTextColor(Color.WHITE);
		if (holder.haltestelleView != null) {
			holder.haltestelleView.row
					.setBackgroundResource(ListAdapter.COLOR_SELECTED_BG);
			holder.haltestelleView.setTextColor(Color.WHITE);
		}
	}

	/**
	 * The header-row setters below do nothing when fillLines ran with showLine false.
	 */
	public void setHstVisibility(final int visibility) {
		if (this.holder.haltestelleView != null) {
			this.holder.haltestelleView.row.setVisibility(visibility);
		}
	}

	public void setFirstLineLayoutBackgroundResource(final int backgroundResource) {
		if (this.holder.haltestelleView != null) {
			this.holder.haltestelleView.row.setBackgroundResource(backgroundResource);
		}
	}

	public void setFirstLineTextColor(final int color) {
		if (this.holder.haltestelleView != null) {
			this.holder.haltestelleView.uhrzeit.setTextColor(color);
			this.holder.haltestelleView.name.setTextColor(color);
		}
	}

	public void setFirstLineLeftText(final String text) {
		if (this.holder.haltestelleView != null) {
			this.holder.haltestelleView.uhrzeit.setText(text);
		}
	}

	/**
	 * Returns an empty string when no header row exists, so callers never get null.
	 */
	public CharSequence getFirstLineRightText() {
		if (this.holder.haltestelleView != null) {
			return this.holder.haltestelleView.name.getText();
		}
		return "";
	}

	public void setFirstLineRightText(final String text) {
		if (this.holder.haltestelleView != null) {
			this.holder.haltestelleView.name.setText(text);
		}
	}

	public FwWrapper getFw() {
		return this.fw;
	}

	/**
	 * Switches the sensitive texts between real values and anonymized placeholders without
	 * rebuilding the view. Each holder is paired with the group at the same index in fgs, and text
	 * views are matched by their view ID. Phone, message and luggage texts are replaced only when
	 * the source value is non-empty. An entry that was hidden entirely has no holders, so the loop
	 * does not run.
	 */
	public void updateFgHoldersToRevealState(DetailAdapter.RevealState revealState) {
		if (this.fw != null) {
			boolean reveal = (revealState == DetailAdapter.RevealState.REVEAL);
			FW fw1 = fw.getFw();
			for (int i=0; i < fgHolders.size(); i++) {
				FgHolder holder = fgHolders.get(i);
				FG fg = fgs.get(i);

				// Only the first holder has a guest row; the anonymized name formats the entry's
				// FwPs into the string resource.
				if (i == 0) {holder.gast.gastName.setText(reveal ? fw1.getFwGast() : String.format(activity.getString(R.string.FW_Gastname_Anonym), fw1.getFwPs()));}
				for (TextView tv : holder.includedTextViews) {
					if (tv.getId() == R.id.TextTelefon && ppcAnzeigeTelefon && fw.getFw().getFwTelefon() != null && ! fw.getFw().getFwTelefon().isEmpty()) {
						tv.setText(reveal ? fw1.getFwTelefon() : activity.getString(R.string.FW_Telefon_Anonym));
					} else if (tv.getId() == R.id.TextNachricht && fw1.getFwBem() != null && ! fw1.getFwBem().isEmpty()) {
						tv.setText(reveal ? fw1.getFwBem() : activity.getString(R.string.FW_Bem_Anonym));
					} else if (tv.getId() == R.id.TextService && fg.getGepaeck() != null && ! fg.getGepaeck().isEmpty()) {
						tv.setText(reveal ? fg.getGepaeck() : activity.getString(R.string.FG_Gepaeck_Anonym));
					}
				}
				// The ticket name is only filled for boarding entries, matching
				// buildPreisstufeAndZuschlagLine.
				if (fw.isEinstieg()) {
					holder.preisstufe.txtFahrkarte.setText(reveal ? fg.getFahrkarteBez() : activity.getString(R.string.FG_FK_Bez_Anonym));
				}
			}
		}
	}

	/**
	 * Rebuilds the whole view for an entry on every call, replacing holder and fgHolders. showLine
	 * controls whether a stop header row is added, and detailMode 2 adds tariff zone rows.
	 */
	public void fillLines(FwWrapper fw,
						  List<FG> fgs,
						  boolean showLine,
						  int detailMode) {
		TableLayout newTable;
		newTable = (TableLayout) inflator.inflate(R.layout.detail_list_item, null);

		this.fw = fw;
		this.fgs = fgs;

		// Text and visibility of the previous header are saved so a rebuilt header keeps the time
		// and name that the adapter set through the header setters.
		CharSequence backupuhrzeit  = null;
		CharSequence backupleftText = null;
		int backupvisibility= TableRow.VISIBLE;
		if (holder != null && holder.haltestelleView != null) {
			backupleftText = holder.haltestelleView.name.getText();
			backupuhrzeit  = holder.haltestelleView.uhrzeit.getText();
			backupvisibility = holder.haltestelleView.row.getVisibility();
		}

		// Status L marks a struck entry; its texts get a line through them at the end of this
		// method.
		boolean gestrichen = fw.getFw().getFwStatus() == FW.FwStatus.L;

		holder = new FgHolder(newTable);
		// An alighting entry with no passengers and AuftragPs > 0 hides the whole table. On this
		// path gast and haltestelleView stay null and fgHolders is left empty.
		if (fw.isAusstieg() && fw.hasFahrgaeste() == false && fw.getFw().getAuftragPs() > 0) {
			holder.layoutTotal.setVisibility(View.GONE);
			fgHolders = new ArrayList<FgHolder>();
		} else {
			// The guest row is inserted at index 0, and the header, if any, is also inserted at 0
			// afterwards, so the final order is header, guest, then the group rows.
			holder.gast = new GastNameView((TableRow) inflator.inflate(R.layout.detail_row_gast, null));
			newTable.addView(holder.gast.row, 0);
	
			if (showLine) {
				TableRow table = (TableRow) inflator.inflate(R.layout.detail_row_haltestelle, null);
				holder.haltestelleView = new HaltestelleView(table);
				if (backupleftText != null) {
					holder.haltestelleView.name.setText(backupleftText);
				}
				if (backupuhrzeit != null) {
					holder.haltestelleView.uhrzeit.setText(backupuhrzeit);
				}
				// Android visibility constants are all non-negative, so a saved value is always
				// reapplied, and VISIBLE is used when there was no previous header.
				if (backupvisibility >= 0) {
					holder.haltestelleView.row.setVisibility(backupvisibility);
				}
				newTable.addView(table, 0);
			}
	
			fgHolders = new ArrayList<FgHolder>();
			// An empty group list leaves only the guest row and the optional header in the table.
			for (int i = 0; i < fgs.size(); i++) {
				FgHolder holderFgli;
				FG fg = fgs.get(i);
				if (i > 0) {
					// Later groups get a fresh inflated layout whose rows are taken over.
					// removeAllViews detaches them first, because Android refuses to add a view
					// that still has a parent.
					holderFgli = new FgHolder((TableLayout) inflator.inflate(R.layout.detail_list_item, null));
					View sep1 = holderFgli.layoutTotal.findViewById(R.id.ViewSeparator1);
					View sep2 = holderFgli.layoutTotal.findViewById(R.id.ViewSeparator2);
					holderFgli.layoutTotal.removeAllViews();
		
					// Tariff zone and price rows, and then the info rows, are appended only for
					// boarding entries, but a valid surcharge row is appended either way.
					if (fw.isEinstieg()) {
						newTable.addView(sep1);
						newTable.addView(holderFgli.vontarifzone.row);
						newTable.addView(holderFgli.nachTarifzone.row);
						newTable.addView(holderFgli.preisstufe.row);
					}
		
					if (! Fahrkarte.INVALID.isEqual(fg.getZuschlag())) {
						newTable.addView(holderFgli.zuschlag.row);
					}
		
					if (fw.isEinstieg()) {
						newTable.addView(sep2);
						newTable.addView(holderFgli.telefon);
						newTable.addView(holderFgli.nachricht);
						newTable.addView(holderFgli.zubringerText);
						newTable.addView(holderFgli.abbringerText);
						newTable.addView(holderFgli.service);
					}
				} else {
					holderFgli = holder;
				}
				// showName is true only for the first group, so phone, message and feeder texts
				// appear once per entry.
				fillLine(holderFgli, fw, fg, i == 0, detailMode);
				if (i > 0) {
					//on the holder only, the first fg is set
					//so add the others here for the coloring
					holder.includedTextViews.addAll(holderFgli.includedTextViews);
				}
				fgHolders.add(holderFgli);
			}
		}
		// Only TextView fields are struck through. The header, price, surcharge, guest and zone
		// rows of the first holder are reached by reflection, and the text views of later groups
		// are reached through the aggregated list. A reflection failure is logged per field and
		// the loop goes on.
		if (gestrichen) {
			//mark all views with strike text for deleted Fw
			if (holder.haltestelleView != null) {
				for (Field field: holder.haltestelleView.getClass().getDeclaredFields()) {
					if (field.getType() == TextView.class) {
						try {
							TextView tv = (TextView) field.get(holder.haltestelleView);
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} catch (Exception e) {
							Log.e("DWH-HaltestelleView", e.getMessage());
						}
					}
				}
			}
			if (holder.preisstufe != null) {
				for (Field field: holder.preisstufe.getClass().getDeclaredFields()) {
					if (field.getType() == TextView.class) {
						try {
							TextView tv = (TextView) field.get(holder.preisstufe);
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} catch (Exception e) {
							Log.e("DWH-Preisstufe", e.getMessage());
						}
					}
				}
			}
			if (holder.zuschlag != null) {
				for (Field field: holder.zuschlag.getClass().getDeclaredFields()) {
					if (field.getType() == TextView.class) {
						try {
							TextView tv = (TextView) field.get(holder.zuschlag);
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} catch (Exception e) {
							Log.e("DWH-Zuschlag", e.getMessage());
						}
					}
				}
			}
			if (holder.includedTextViews != null) {
				for (TextView tv : holder.includedTextViews) {
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}
			if (holder.gast != null) {
				for (Field field: holder.gast.getClass().getDeclaredFields()) {
					if (field.getType() == TextView.class) {
						try {
							TextView tv = (TextView) field.get(holder.gast);
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} catch (Exception e) {
							Log.e("DWH-Gast", e.getMessage());
						}
					}
				}
			}
			if (holder.vontarifzone != null) {
				for (Field field: holder.vontarifzone.getClass().getDeclaredFields()) {
					if (field.getType() == TextView.class) {
						try {
							TextView tv = (TextView) field.get(holder.vontarifzone);
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} catch (Exception e) {
							Log.e("DWH-VonTarifzone", e.getMessage());
						}
					}
				}
			}
			if (holder.nachTarifzone != null) {
				for (Field field: holder.nachTarifzone.getClass().getDeclaredFields()) {
					if (field.getType() == TextView.class) {
						try {
							TextView tv = (TextView) field.get(holder.nachTarifzone);
							tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} catch (Exception e) {
							Log.e("DWH-NachTarifzone", e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the rows of one group and hides those that do not apply. Pauses and similar entries
	 * (AuftragPs <= 0) show only the guest row with a coffee icon. Boarding entries get price,
	 * printability, info and luggage rows. Alighting entries hide everything except the guest row,
	 * which shows the alighting count.
	 */
	private void fillLine(final FgHolder holder,
						  final FwWrapper fw,
						  final FG fg,
						  final boolean showName,
						  int detailMode) {
		// Stays 0 for booking types outside 0 to 4; a 0 resource passed to
		// setCompoundDrawablesWithIntrinsicBounds means no drawable.
		int imgResource = 0;

		if (fw.getFw().getAuftragPs() <= 0) {
			//Elemente mit AuftragPs<=0 sind Pausen oder Depots oder techn. Trans.
			//für die Pause muss halt der Gast-View gefüllt sein :-)
			holder.gast.gastName.setText(fw.getFw().getFwGast());
			holder.gast.image.setImageResource(R.drawable.baseline_coffee_24);
			
			holder.gast.gastName.setText(fw.getFw().getFwGast());
			holder.zubringerText.setVisibility(View.GONE);
			holder.abbringerText.setVisibility(View.GONE);
			holder.nachricht.setVisibility(View.GONE);
			holder.telefon.setVisibility(View.GONE);
			holder.service.setVisibility(View.GONE);
			holder.vontarifzone.row.setVisibility(View.GONE);
			holder.nachTarifzone.row.setVisibility(View.GONE);
			holder.preisstufe.row.setVisibility(View.GONE);
			holder.zuschlag.row.setVisibility(View.GONE);
			holder.layoutTotal.findViewById(R.id.ViewSeparator1).setVisibility(View.GONE);
			holder.layoutTotal.findViewById(R.id.ViewSeparator2).setVisibility(View.GONE);
			holder.layoutTotal.findViewById(R.id.ViewSeparator3).setVisibility(View.GONE);
		} else {
			if (fw.isEinstieg()) {
				// Five boarding passengers show as "+5".
				String personCount = "+" + fg.getPersAnz();
	
				// Types 0 and 1 share the phone icon. Type 3 is the last case, so it needs no
				// break.
				switch (fg.getBuchungsArt()) {
					case 0 : imgResource = R.drawable.phone_call_small; break;
					case 1 : imgResource = R.drawable.phone_call_small; break;
					case 2 : imgResource = R.drawable.dauerbuchung; break;
					case 4 : imgResource = R.drawable.car_mobile15; break;
					case 3 : imgResource = R.drawable.home;
				}
	
				//PPC-Drucker: Anzeige od. Änderung des Icons für Druckbarkeit der Preisstufe abhängig von Druckerart und Eigenschaften der Fahrkarte
				if (ppcMitFahrkartenDruck != 0) {
					// A non-printable ticket gets an icon. If it cannot be cancelled, the icon is
					// passive: no click handler and no background. If it can be cancelled, the
					// icon carries tags with FwPs, sequence number and ticket type, keyed by
					// resource IDs, for code that handles the icon elsewhere.
					if (! fg.isFahrkartePrintable()) {
						if (fg.isFahrkarteStornierbar() == false) {
							holder.preisstufe.imgRight.setVisibility(View.VISIBLE);
							holder.preisstufe.imgRight.setImageResource(R.drawable.printable_not);
							holder.preisstufe.imgRight.setOnClickListener(null);
							setBackgroundToNull(holder.preisstufe.imgRight);
						} else {
							holder.preisstufe.imgRight.setVisibility(View.VISIBLE);
							holder.preisstufe.imgRight.setImageResource(R.drawable.printable_not_butstornierbar);
							holder.preisstufe.imgRight.setTag(R.string.fwps,                        fg.getFwPs());
							holder.preisstufe.imgRight.setTag(R.string.fglfdnr,                     fg.getLfdNr());
							holder.preisstufe.imgRight.setTag(R.string.label_fahrkarte_kurz,        FahrkartenArt.FAHRKARTE.name());
						}
					}
	
					// Surcharges are checked only when the group has a valid surcharge, using the
					// same rules as the ticket with type ZUSCHLAG.
					if (! Fahrkarte.INVALID.isEqual(fg.getZuschlag()) && ! fg.isZuschlagPrintable()) {
						if (fg.isZuschlagStornierbar() == false) {
							holder.zuschlag.imgRight.setVisibility(View.VISIBLE);
							holder.zuschlag.imgRight.setImageResource(R.drawable.printable_not);
							holder.zuschlag.imgRight.setOnClickListener(null);
							setBackgroundToNull(holder.zuschlag.imgRight);
						} else {
							holder.zuschlag.imgRight.setVisibility(View.VISIBLE);
							holder.zuschlag.imgRight.setImageResource(R.drawable.printable_not_butstornierbar);
							holder.zuschlag.imgRight.setTag(R.string.fwps,                        fg.getFwPs());
							holder.zuschlag.imgRight.setTag(R.string.fglfdnr,                     fg.getLfdNr());
							holder.zuschlag.imgRight.setTag(R.string.label_fahrkarte_kurz,        FahrkartenArt.ZUSCHLAG.name());
						}
					}
				}
	
				// Zero passengers add a no-user icon to the right of the ticket name.
				if (fg.getPersAnz() == 0) {
					holder.preisstufe.txtFahrkarte.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.users_2_no_user, 0);
				}
	
				if (detailMode == 2) {
					buildTarifzonenInfo(holder, fw, fg);
				}
	
				buildPreisstufeAndZuschlagLine(holder, fw, fg);
	
				if (showName) {
					// Each shown text view is added to includedTextViews so that colors,
					// strike-through and reveal changes reach it; an empty or null value hides its
					// row instead.
					if (ppcAnzeigeTelefon && fw.getFw().getFwTelefon() != null && ! fw.getFw().getFwTelefon().isEmpty()) {
						TextView telefonView = (TextView) holder.telefon.findViewById(R.id.TextTelefon);
						holder.includedTextViews.add(telefonView);
						telefonView.setText(anonymisierungDisabled ? fw.getFw().getFwTelefon() : activity.getString(R.string.FW_Telefon_Anonym));
					} else {
						holder.telefon.setVisibility(View.GONE);
					}
	
					if (fw.getFw().getFwBem() != null && ! fw.getFw().getFwBem().isEmpty()) {
						TextView nachrichtView = (TextView) holder.nachricht.findViewById(R.id.TextNachricht);
						holder.includedTextViews.add(nachrichtView);
						nachrichtView.setText(anonymisierungDisabled ? fw.getFw().getFwBem() : activity.getString(R.string.FW_Bem_Anonym));
					} else {
						holder.nachricht.setVisibility(View.GONE);
					}
	
					if (fw.getFw().getAbbringerText() != null && ! fw.getFw().getAbbringerText().isEmpty()) {
						TextView abbringerView = (TextView) holder.abbringerText.findViewById(R.id.TextAbbringer);
						holder.includedTextViews.add(abbringerView);
						abbringerView.setText(fw.getFw().getAbbringerText());
					} else {
						holder.abbringerText.setVisibility(View.GONE);
					}
	
					if (fw.getFw().getZubringerText() != null && ! fw.getFw().getZubringerText().isEmpty()) {
						TextView zubringerView = (TextView) holder.zubringerText.findViewById(R.id.TextZubringer);
						holder.includedTextViews.add(zubringerView);
						zubringerView.setText(fw.getFw().getZubringerText());
					} else {
						holder.zubringerText.setVisibility(View.GONE);
					}
				} else {
					holder.telefon.setVisibility(View.GONE);
					holder.nachricht.setVisibility(View.GONE);
					holder.zubringerText.setVisibility(View.GONE);
					holder.abbringerText.setVisibility(View.GONE);
				}
				// Luggage is shown for every group, not only the first.
				if (fg.getGepaeck() != null && ! fg.getGepaeck().isEmpty()) {
					TextView serviceView = (TextView) holder.service.findViewById(R.id.TextService);
					holder.includedTextViews.add(serviceView);
					serviceView.setText(anonymisierungDisabled ? fg.getGepaeck() : activity.getString(R.string.FG_Gepaeck_Anonym));
				} else {
					holder.service.setVisibility(View.GONE);
				}
	
	
				holder.preisstufe.personCount.setText(personCount);
			} else {
				holder.zubringerText.setVisibility(View.GONE);
				holder.abbringerText.setVisibility(View.GONE);
				holder.nachricht.setVisibility(View.GONE);
				holder.telefon.setVisibility(View.GONE);
				holder.service.setVisibility(View.GONE);
	
				holder.vontarifzone.row.setVisibility(View.GONE);
				holder.nachTarifzone.row.setVisibility(View.GONE);
				holder.preisstufe.row.setVisibility(View.GONE);
				holder.zuschlag.row.setVisibility(View.GONE);
				holder.layoutTotal.findViewById(R.id.ViewSeparator1).setVisibility(View.GONE);
				holder.layoutTotal.findViewById(R.id.ViewSeparator2).setVisibility(View.GONE);
				holder.layoutTotal.findViewById(R.id.ViewSeparator3).setVisibility(View.GONE);
	
				// A non-struck alighting group with zero passengers hides its whole table; struck
				// entries stay visible so the strike-through can be seen.
				if (fg.getPersAnz() == 0 && fw.getFw().getFwStatus() != FW.FwStatus.L) {
					holder.layoutTotal.setVisibility(View.GONE);
				}
			}
			// The booking-type icon and the guest name are set for boarding entries, for alighting
			// entries with passengers, and for struck entries.
			if (fw.isEinstieg() || fg.getPersAnz() > 0 || fw.getFw().getFwStatus() == FW.FwStatus.L) {
				holder.preisstufe.personCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgResource, 0);
				if (showName) {
					holder.gast.gastName.setText(anonymisierungDisabled ? fw.getFw().getFwGast() : String.format(activity.getString(R.string.FW_Gastname_Anonym), fw.getFw().getFwPs()));
				}
			}
			// For alighting, a count of 2 shows the alighting icon and "-2" next to the name.
			if (holder.gast != null && fw.isAusstieg() && (fg.getPersAnz() > 0 || fw.getFw().getFwStatus() == FW.FwStatus.L)) {
				holder.gast.image.setImageResource(R.drawable.users_2_aus);
				holder.gast.setAussteigerPersonCount(fg.getPersAnz());
				holder.gast.gastAusstiegPersAnz.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.space, 0);
			}
		}
	}

	/**
	 * Fills the origin and destination zone rows for boarding entries. The zone epoch is looked up
	 * once for the group's server and then used to resolve both zone names.
	 */
	private void buildTarifzonenInfo(FgHolder holder, FwWrapper fw, FG fg) {
		if (fw.isEinstieg()) {
			PersisterFactory persisterFac = PersisterFactory.getInstance();
			// für die Tarifzonenbezeichnung muss heute die genaue Epoche
			// gefunden werden
			List<ZoneEpoche> zoneEpochen = persisterFac
					.getStammdatenPersister()
					.getCurrentlyValidZoneEpochen(fg.getVdvServer());
			// When the number of valid epochs is not exactly one, ZoneEpoche.INVALID is appended
			// and the count is logged. With none found, INVALID becomes the epoch used; with
			// several, the first one found is used.
			if (zoneEpochen.size() != 1) {
				zoneEpochen.add(ZoneEpoche.INVALID);
				persisterFac
						.getProtokollPersister()
						.getProtokoll()
						.write(ESMProtokoll.Stufe.IMMER, DetailViewHolder.class, "onCreate", ESMProtokoll.Kenn.PROG,
								this.getClass().getSimpleName() + ": Anzahl der gültigen ZoneEpochen="
										+ zoneEpochen.size(), null);
			}
			final ZoneEpoche curZoneEpoche = zoneEpochen.get(0);

			// ab hier die 'von Tarifzone für den Block'
			holder.vontarifzone.row.setVisibility(View.VISIBLE);
			holder.includedTextViews.add(holder.vontarifzone.vontarifzonelbl);
			holder.vontarifzone.vontarifzoneps.setText(fg
					.getTarifzoneBezVon());
			holder.includedTextViews.add(holder.vontarifzone.vontarifzoneps);

			// The zone designation must be a decimal integer, because Integer.parseInt throws
			// NumberFormatException otherwise. The first zone returned supplies the displayed
			// name.
			List<Tarifzone> vonZonen = persisterFac
					.getPreisPersister()
					.getTarifzoneByTarif(
							Integer.parseInt(fg.getTarifzoneBezVon()),
							curZoneEpoche);
			holder.vontarifzone.vontarifzonebez.setText(vonZonen.get(0)
					.getBezeichnung());
			holder.includedTextViews.add(holder.vontarifzone.vontarifzonebez);

			// ab hier die 'nach Tarifzone für den Block'
			holder.nachTarifzone.row.setVisibility(View.VISIBLE);
			holder.includedTextViews.add(holder.nachTarifzone.nachtarifzonelbl);
			holder.nachTarifzone.nachtarifzoneps.setText(fg
					.getTarifzoneBezNach());
			holder.includedTextViews
					.add(holder.nachTarifzone.nachtarifzoneps);

			List<Tarifzone> nachZonen = persisterFac
					.getPreisPersister()
					.getTarifzoneByTarif(
							Integer.parseInt(fg.getTarifzoneBezNach()),
							curZoneEpoche);
			holder.nachTarifzone.nachtarifzonebez.setText(nachZonen.get(0)
					.getBezeichnung());
			holder.includedTextViews
					.add(holder.nachTarifzone.nachtarifzonebez);
		}
	}

	private void setBackgroundToNull(ImageView imageView) {
		setImageBackgroundApi16(imageView, null);
	}

	/**
	 * Sets the price level, the price and the ticket name for boarding entries. A valid surcharge
	 * fills the surcharge row and adds its three text views for coloring; otherwise that row is
	 * hidden.
	 */
	protected void buildPreisstufeAndZuschlagLine(FgHolder holder, FwWrapper fw, FG fg) {
		if (fw.isEinstieg()) {
			holder.preisstufe.preisstufe.setText(fg.getPreisStufeBez());
			holder.preisstufe.preis.setText(String.format(currencyFormat,fg.getPreisRueck()));
			holder.preisstufe.txtFahrkarte.setText(anonymisierungDisabled ? fg.getFahrkarteBez() : activity.getString(R.string.FG_FK_Bez_Anonym));

			if (! Fahrkarte.INVALID.isEqual(fg.getZuschlag())) {
				holder.zuschlag.zuPreis.setText(String.format(currencyFormat,fg.getZuschlagPreis()));
				holder.zuschlag.txtName.setText(fg.getZuschlag().getFwb());
				holder.includedTextViews.add(holder.zuschlag.zuPreis);
				holder.includedTextViews.add(holder.zuschlag.txtName);
				holder.includedTextViews.add((TextView) holder.zuschlag.row.findViewById(R.id.lblZuschlag));
			} else {
				holder.zuschlag.row.setVisibility(View.GONE);
			}
		}
	}

	private void setImageBackgroundApi16(ImageView imageView, Drawable drawable) {
		imageView.setBackground(drawable);
	}

	/**
	 * Before any fillLines call, returns an invisible empty layout so the adapter always receives
	 * a view.
	 */
	public ViewGroup getView() {
		if (holder == null) {
			LinearLayout ll = new LinearLayout(inflator.getContext());
			ll.setVisibility(ViewGroup.GONE);
			return ll;
		} else {
			return this.holder.layoutTotal;
		}
	}

	public void setHstDrawable(final int iconRessource) {
		if (holder.haltestelleView != null) {
			holder.haltestelleView.hstImage.setImageResource(iconRessource);
			if (iconRessource != 0) {
				holder.haltestelleView.hstImage.setTag(R.drawable.haltestelle_klein, String.valueOf(iconRessource)); //erlaubte Inhalte: null od. String
			} else {
				holder.haltestelleView.hstImage.setTag(R.drawable.haltestelle_klein, null); //erlaubte Inhalte: null od. String
			}
		}
	}

	/**
	 * Marks the holder as unused by dropping its table; getView must not be relied on afterwards,
	 * and isUnused then returns true.
	 */
	public void setUnused() {
		if (holder != null) {
			holder.layoutTotal = null;
		}
	}

	/**
	 * True before the first fillLines call and after setUnused.
	 */
	public boolean isUnused() {
		if (holder == null || holder.layoutTotal == null) {
			return true;
		} else {
			return false;
		}
	}
}
