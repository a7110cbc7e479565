/*
 * Spinner adapter for Gemeinde entries built from two lists shown one after the other. add
 * replaces all content and records where the second list begins, and getDropDownView marks that
 * first entry of the second list with a separator graphic above it and extra top padding.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.syteria.androidutils.R;
import de.syteria.utils.esmobjects.Gemeinde;

import java.util.List;
import java.util.Objects;

public class GemeindeAdapterAus extends ArrayAdapter<Gemeinde> {
    private int indexOfBreak = -1;

    public GemeindeAdapterAus(Context context) {
        super(context, R.layout.spinner_item_ziel);
    }

    @Override
    public long getItemId(int position) {
        super.getItemId(position);
        // The item id is the Gemeinde's ps value, and positions at or beyond the count give -1.
        if (getCount() > position) {
            return Objects.requireNonNull(getItem(position)).getPs();
        } else {
            return -1L;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View realConvertView = super.getDropDownView(position, convertView, parent);
        int paddingTop = 10;

        // Views are recycled, so the else branch must remove a separator left from an earlier use
        // of the same view.
        if (position == indexOfBreak) {
            TextView tv = ((TextView) realConvertView);
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.separator_gradient, 0, 0);
            paddingTop = 30;
        } else {
            ((TextView) realConvertView).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        realConvertView.setPadding(20, paddingTop, 0, 10);
        return realConvertView;
    }

    public void add(List<Gemeinde> l1, List<Gemeinde> l2) {
        clear();
        super.addAll(l1);
        super.addAll(l2);

        // The boundary is the first index of l2: l1 with 3 and l2 with 2 items puts the separator
        // at position 3, and with l2 empty no position matches.
        indexOfBreak = l1.size();
    }
}
