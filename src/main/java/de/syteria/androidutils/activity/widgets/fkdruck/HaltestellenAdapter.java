/*
 * Spinner adapter for Haltestelle entries that gives each item passed through add or either addAll
 * the adapter's one HalteStellenFormatter before storing it. Item ids are each stop's ps value,
 * and drop-down rows get fixed padding.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.syteria.androidutils.R;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.formatter.HalteStellenFormatter;

import java.util.Collection;
import java.util.Objects;

public class HaltestellenAdapter extends ArrayAdapter<Haltestelle> {
    /**
     * One instance is assigned to every item of this adapter and replaces any formatter the item
     * held before.
     */
    private final HalteStellenFormatter formatter
            = new HalteStellenFormatter();

    public HaltestellenAdapter(Context context) {
        super(context, R.layout.spinner_item_ziel);
    }

    @Override
    public void add(Haltestelle object) {
        addFormatter(object);
        super.add(object);
    }

    private void addFormatter(Haltestelle object) {
        object.formatter = formatter;
    }

    @Override
    public void addAll(Collection<? extends Haltestelle> collection) {
        // The formatter is set on all elements before the base class stores any of them.
        for (Haltestelle his : collection) {
            addFormatter(his);
        }
        super.addAll(collection);
    }

    @Override
    public void addAll(Haltestelle... items) {
        for (Haltestelle his : items) {
            addFormatter(his);
        }
        super.addAll(items);
    }

    @Override
    public long getItemId(int position) {
        super.getItemId(position);
        // A null item gets the id -1, and any other item gets its ps value.
        if (getItem(position) == null) {
            return -1L;
        } else {
            return Objects.requireNonNull(getItem(position)).getPs();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        // Left 20, top and bottom 10 and right 0 pixels, applied to every drop-down row.
        v.setPadding(20, 10, 0, 10);
        return v;
    }
}
