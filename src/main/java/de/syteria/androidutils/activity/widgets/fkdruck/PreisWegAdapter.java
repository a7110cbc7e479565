/*
 * Spinner adapter for Preisweg entries whose item id is the entry's Preisweg number, or -1 for a
 * null item, and whose drop-down rows get left padding 20 and top and bottom padding 10 pixels.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.syteria.androidutils.R;
import de.syteria.utils.esmobjects.Preisweg;

import java.util.Objects;

public class PreisWegAdapter extends ArrayAdapter<Preisweg> {
    public PreisWegAdapter(Context context) {
        super(context, R.layout.spinner_item_ziel);
    }

    @Override
    public long getItemId(int position) {
        if (getItem(position) == null) {
            return -1L;
        } else {
            return Objects.requireNonNull(getItem(position)).getPreisWegNr();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        v.setPadding(20, 10, 0, 10);
        return v;
    }
}
