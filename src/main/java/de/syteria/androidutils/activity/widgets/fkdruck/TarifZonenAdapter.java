/*
 * Spinner adapter for Tarifzone entries that gives each item added through add or either addAll
 * the adapter's one TarifzoneFormatter before storing it. Item ids are each zone's ps value, or -1
 * for a null item, and drop-down rows get fixed padding.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.syteria.androidutils.R;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.formatter.TarifzoneFormatter;

import java.util.Collection;
import java.util.Objects;

public class TarifZonenAdapter extends ArrayAdapter<Tarifzone> {

    /**
     * One instance is assigned to every item of this adapter and replaces any formatter the item
     * held before.
     */
    private final TarifzoneFormatter formatter
            = new TarifzoneFormatter();

    public TarifZonenAdapter(Context context) {
        super(context, R.layout.spinner_item_ziel);
    }

    private void addFormatter(Tarifzone object) {
        object.formatter = formatter;
    }

    @Override
    public void add(Tarifzone object) {
        addFormatter(object);
        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends Tarifzone> collection) {
        // The formatter is set on all elements before the base class stores any of them.
        for (Tarifzone tarifzone : collection) {
            addFormatter(tarifzone);
        }
        super.addAll(collection);
    }

    @Override
    public void addAll(Tarifzone... items) {
        for (Tarifzone tarifzone : items) {
            addFormatter(tarifzone);
        }
        super.addAll(items);
    }

    @Override
    public long getItemId(int position) {
        super.getItemId(position);
        if (getItem(position) == null) {
            return -1L;
        } else {
            return Objects.requireNonNull(getItem(position)).getPs();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        // Same padding as the other target adapters: 20 left, 10 top and bottom, 0 right.
        v.setPadding(20, 10, 0, 10);
        return v;
    }
}
