package de.syteria.androidutils.activity.widgets;

import android.graphics.Color;

import de.syteria.androidutils.R;

/**
 * The FG constants are color ints that can be used directly. The BG constants are resource ids and
 * must be resolved to a color before use.
 */
public interface ListAdapter {
    /**
     * COLOR_STANDARD_BG - THe Background for an unselected unmarked item
     * COLOR_STANDARD_FG - The Foregroundcolor for an unselected, unmarked item
     * COLOR_MARKED_ITEM_BG - The Backgroundcolor for an unselected, but marked item. This color is independent of the selected-state of the item in the listview.
     * COLOR_MARKED_BG - if an item is marked AND not selected, the background its the color(should be identical to standard background)
     * COLOR_MARKED_FG - .... foregroundcolor (should be identical to standard foreground)
     * COLOR_TITLE - Background of title
     * COLOR_TITLE_FG - ... foregroundcolor of title (the big text for showing i.e. Status)
     * COLOR_SELECTED_BG - Background of selected itemLayout
     * COLOR_SELECTED_FG - ... foregroundcolor of selected itemLayout
     * COLOR_MARKED_SELECTED_BG - if an item is selected AND marked: selected wins: so selected-color is used a background
     * COLOR_STATUS_BG - Background of status
     */
    int COLOR_STANDARD_FG = Color.BLACK; //Reitarbeiten nötig für hell/dunkel
    int COLOR_MARKED_FG = Color.BLACK; //Reitarbeiten nötig für hell/dunkel
    int COLOR_TITLE_FG = Color.WHITE; //Reitarbeiten nötig für hell/dunkel
    int COLOR_SELECTED_FG = Color.WHITE; //Reitarbeiten nötig für hell/dunkel
    
    int COLOR_STATUS_BG = R.color.SILVER;
    int COLOR_STANDARD_BG = R.color.TRANSPARENT;
    int COLOR_MARKED_ITEM_BG = R.color.GELB;
    /**
     * This equals the standard background, so the mark is shown only through COLOR_MARKED_ITEM_BG.
     */
    int COLOR_MARKED_BG = R.color.TRANSPARENT;
    /**
     * This equals COLOR_SELECTED_BG because selection overrides marking.
     */
    int COLOR_MARKED_SELECTED_BG = R.color.BLAU;
    int COLOR_SELECTED_BG = R.color.BLAU;
    int COLOR_TITLE = R.color.GRAU;
    
    
}
