/*
 * Feeds tickets to a spinner, sorted by FWB and narrowed to either surcharges or regular tickets.
 * The closed view shows the FWB alone, the drop-down shows the price beside FWB and name. Prices
 * come from the given map keyed by the ticket's PS value, which also serves as the row id.
 */
package de.syteria.androidutils.activity.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.syteria.androidutils.R;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Preis;
import de.syteria.utils.esmobjects.helper.FahrkarteComperatorByFWB;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FahrkarteAdapter extends ArrayAdapter<Fahrkarte>{

	private final Map<Integer, Preis> preisMap;
	private final List<Fahrkarte> fahrkartenAll;
	private final FahrkartenArt fahrkartenArt;
	private final String mTag;

	public FahrkarteAdapter( Context context, List<Fahrkarte> fahrkartenAll, Map<Integer, Preis> preisMap
			, FahrkartenArt fahrkartenArt) {
		// The superclass first receives the sorted list; the constructor then replaces that
		// content with the filtered subset.
		super(context, android.R.layout.simple_spinner_item 	//Zeilen-Layout für den Spinner
				, FahrkarteAdapter.orderObjects(fahrkartenAll)	//Liste mit Fahrkarten
		);

		this.fahrkartenArt=fahrkartenArt;
		this.fahrkartenAll=fahrkartenAll;
		this.preisMap=preisMap;
		this.mTag =SyteriaFactory.getInstance().TAG()+"_"+getClass().getSimpleName();

		filterByFahrkartenArt();
	}

	private static List<Fahrkarte> orderObjects(List<Fahrkarte>fahrkarten){
		// Sorts the passed list in place and returns it, so the caller's list is reordered too.
		Collections.sort(fahrkarten,new FahrkarteComperatorByFWB());
		return fahrkarten;
	}

	private void filterByFahrkartenArt(){
		//Fahrkartenart filtern
		List<Fahrkarte> filteredList = new ArrayList<>();
		for (Fahrkarte fahrkarte : fahrkartenAll){
			// && binds tighter than ||: a ticket is kept when the art is ZUSCHLAG and it is a
			// surcharge, or the art is FAHRKARTE and it is a ticket; any other art leaves the
			// adapter empty.
			if (fahrkartenArt == FahrkartenArt.ZUSCHLAG && fahrkarte.isZuschlag()
					|| fahrkartenArt == FahrkartenArt.FAHRKARTE && fahrkarte.isFahrkarte()) {
					filteredList.add(fahrkarte);
			}
		}

		clear();
		addAll(FahrkarteAdapter.orderObjects(filteredList));
	}

	public List<Fahrkarte> getFahrkartenAll() {
		return new ArrayList<>(fahrkartenAll);
	}

	@Override
	public long getItemId(int position) {
		if (position >= getCount() || position < 0){
			return -1;
		}
		return Objects.requireNonNull(getItem(position)).getFahrkartePs();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Fahrkarte item = getItem(position);

		// A fresh TextView holding only the FWB is built on each call; convertView is not reused.
		TextView textView = new TextView(getContext());
		textView.setText(Objects.requireNonNull(item).getFwb());
		return textView;
	}

	private static class ViewHolder {
		TextView labelPreis;
		TextView labelText;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		SyteriaLogger log=SyteriaLogger.getLogger();
		ViewHolder viewHolder;
		// The row is built once as a horizontal layout with a price label and a text label
		// weighted to fill the remaining width; the ViewHolder kept as tag lets recycled rows skip
		// this.
		if (convertView == null) {
			convertView = new LinearLayout(getContext());
			((LinearLayout) convertView).setPadding(20,10,0,10);

			TextView labelPreis = new TextView(getContext());
			labelPreis.setPadding(0,0,3,0);
			((LinearLayout) convertView).addView(labelPreis);

			TextView labelText = new TextView(getContext());
			labelText.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			((LinearLayout) convertView).addView(labelText);

			viewHolder = new FahrkarteAdapter.ViewHolder();
			viewHolder.labelPreis = labelPreis;
			viewHolder.labelText = labelText;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FahrkarteAdapter.ViewHolder) convertView.getTag();
		}

		Fahrkarte item = getItem(position);

		Preis preis= preisMap.get(item.getFahrkartePs());

		String fwb = item.getFwb();
		String bzBisher = item.getBezeichnung();

		String preisText;
		// For example FWB A and name B give the label A (B).
		String labelText = fwb + " (" + bzBisher + ")";
		if (preis != null) {
			preisText =getContext().getString(R.string.currency, preis.getTarifPreis());
		}else{
			// Without a price entry the label is blanked, which also clears text left from a
			// recycled row, and the gap is logged at debug level.
			preisText = "";
			log.d(mTag,"Preis ist null für Fahrkarte: "+item.getFahrkartePs());
		}
		viewHolder.labelPreis.setText(preisText);
		viewHolder.labelText.setText(labelText);

		return convertView;
	}

	public void filterAndSort(){
		filterByFahrkartenArt();
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from the ticket's PS value, not from its position.
		return true;
	}
}
