/*
 * Builds one list row per FG of a single FW for the ticket selection dialog. The constructor sorts
 * the items with FGComperatorByFwb, and getView then reads relevantFG by position. Each row is a
 * vertical layout holding the guest name (first row only), the ticket label with its return price
 * and, where it applies, a surcharge line. Icons come from the FGRelevanzChecker: one marks a part
 * that is not printable, and another marks a ticket with no persons.
 */
package de.syteria.ansatcomdiscomp.activity.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.syteria.ansatcomdiscomp.R;
import de.syteria.ansatcomdiscomp.activity.widgets.druckhelper.FGRelevanzChecker;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.helper.FGComperatorByFwb;

import java.util.List;

public class FGAdapter extends ArrayAdapter<FG> {

	private List<FG> relevantFG;
	private Context activity;
	private FW fw;
	private FGRelevanzChecker checker;
	
	public FGAdapter(Context context, List<FG>relevantFG, FW fw, FGRelevanzChecker checker) {
		super(context, android.R.layout.simple_list_item_1, relevantFG); 
		this.activity = context;
		this.relevantFG = relevantFG;
		this.fw = fw;
		this.checker = checker;
		// ArrayAdapter keeps the passed list as its backing list, so this sort also reorders
		// relevantFG. getView and the dialog's click handler both index relevantFG by position,
		// and this shared order keeps them matching the rows shown.
		this.sort(new FGComperatorByFwb());

		}
	
    @Override
    public long getItemId(int position) {
        // Uses the FG's running number as the stable row id, and -1 when no item is found at that
        // position.
        FG item = getItem(position);
        if (item != null) {
            return item.getLfdNr();
        }

        return -1;
        }
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// A fresh layout is built on every call and convertView is ignored, so no row state
    	// carries over from recycled views.
    	FG fg = relevantFG.get(position);
    	LinearLayout layout = new LinearLayout(activity);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	
    	TextView tvAnKunde = new TextView(activity);
    	tvAnKunde.setTypeface(null, Typeface.ITALIC);
    	tvAnKunde.setText(fw.getFwGast());
    	// The guest name is shown only in row 0, so it appears once as a heading above the whole
    	// list.
    	if (position > 0) {
    		tvAnKunde.setVisibility(View.GONE);
    		}
    	layout.addView(tvAnKunde);
    	
    	final TextView textView = new TextView(activity);
    	Fahrkarte fk = fg.getFahrkarte();
    	// Label format is description, then fwb in parentheses, then the return price formatted
    	// with the currency string resource, for example "Einzel(12) " followed by the formatted
    	// price.
    	String label = fk.getBezeichnung() + "(" + fk.getFwb() + ") " + String.format(activity.getResources().getString(R.string.currency), fg.getPreisRueck());
    	textView.setText(label);
    	layout.addView(textView);
    	
    	// Rows with persons get an icon only when a checker is set: the not-printable icon if the
    	// ticket is not relevant, otherwise none. Rows with zero persons always get the no-user
    	// icon.
    	if (fg.getPersAnz() > 0) {
    		if (checker != null) {    	
    			if (!checker.isFahrkarteRelevant(fg)) {
    	    		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.printable_not, 0);
    	    		}
    			else {
    	    		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    				}
    			}
    		}

    	else {
    		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.users_2_no_user, 0);
    		}
    	
		Fahrkarte zuschlag = fg.getZuschlag();
		// The surcharge line is added only when the FG has a real surcharge and at least one
		// person.
		if (zuschlag != Fahrkarte.INVALID && fg.getPersAnz() > 0) {
			String zuLabel = zuschlag.getBezeichnung() + "("  + zuschlag.getFwb() + ") " + String.format(activity.getResources().getString(R.string.currency),  fg.getZuschlagPreis());
    		TextView zuTxt = new TextView(activity);
    		zuTxt.setText(zuLabel);
    		layout.addView(zuTxt);
			
    		if (checker != null) {    	
    			if (!checker.isZuschlagRelevant(fg)) {
        			zuTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.printable_not, 0);
        			// Returning here gives the same layout as the final return; it only skips
        			// clearing the surcharge icon.
        			return layout;
        			}
        		zuTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    			}
			}
    	
        return layout;
        }    
}
