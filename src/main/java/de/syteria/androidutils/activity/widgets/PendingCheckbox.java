/*
 * A compound view that inflates a checkbox row into itself. It forwards Checkable calls to the
 * inner CheckBox, text calls to the inner TextView, and single-argument addView and removeView to
 * an inner container, so children added from code land in that container.
 */
package de.syteria.androidutils.activity.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.syteria.androidutils.R;

public class PendingCheckbox extends LinearLayout implements Checkable {
    private final CheckBox checkbox;
    private final TextView textview;
    private final LinearLayout layout_2;

	public PendingCheckbox(Context context) {
		super(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The fields are looked up only after this inflation attaches the layout; the progress bar
        // gets its animated background but starts hidden.
        layoutInflater.inflate(R.layout.checkablelayout, this, true);
 
        checkbox = (CheckBox) findViewById(R.id.checkable_checkBox);
        textview = (TextView) findViewById(R.id.checkable_textView);
        layout_2 = (LinearLayout) findViewById(R.id.install_container);
		ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
		pg.setBackgroundResource(R.drawable.button_animated);
		pg.setVisibility(GONE);
	}

	public CharSequence getText() {
		return textview.getText();
	}
	public final void setText(CharSequence s) {
	    textview.setText(s);
	}
	public final void setText(int i) {
	    textview.setText(i);
	}
	/**
	 * Only this one-argument overload is redirected; the other addView overloads still add to this
	 * layout itself.
	 */
	@Override
	public void addView(View v) {
		layout_2.addView(v);
	}
	@Override
	public void removeView(View v) {
		layout_2.removeView(v);
	}
	@Override
	public boolean isChecked() {
	    return checkbox.isChecked();
	}

	@Override
	public void setChecked(boolean isChecked) {
	    checkbox.setChecked(isChecked);
	}

	@Override
	public void toggle() {
	    this.checkbox.toggle();
	}
}
