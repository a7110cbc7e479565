/*
 * Shows download progress in a bar with a cancel button, driven by the downloader through
 * DownloadProgressHandler. Lengths arrive on the caller's thread and are kept in fields. The
 * widgets are then updated from those fields on the UI thread.
 */
package de.syteria.androidutils.activity.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import de.syteria.utils.http.DownloadProgressHandler;

public class DownloadProgressDialog implements DownloadProgressHandler {

	private final Activity activity;
	private final ProgressBar pb;
	private final Button btnabrchen;
	private int currentExpected;
	/**
	 * Scale applied to both maximum and progress: 2048 expected and 512 received with factor 0.5
	 * give max 1024 and progress 256. A new factor takes effect on the next length update.
	 */
	private double multiplicator=1d;
	private int currentValue=0;

	public DownloadProgressDialog(Activity activity, ProgressBar pb, Button btnabrchen) {
		this.activity = activity;
		this.btnabrchen = btnabrchen;
		this.pb = pb;
	}

	public void showAgain() {
		if(pb!=null) {
			pb.setVisibility(View.VISIBLE);
			btnabrchen.setVisibility(View.VISIBLE);
		}
	}
	
	public void dismiss() {
		if(pb!=null) {
			pb.setVisibility(View.GONE);
			btnabrchen.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void setName(CharSequence name) {}

	@Override
	public void setExpectedContentLength(int i) {
		currentExpected=i;
		
		activity.runOnUiThread(() -> {
            // An unknown or zero length hides the bar and the button instead of showing a
            // meaningless ratio.
            if(currentExpected<=0) {
                pb.setIndeterminate(true);
                pb.setVisibility(View.GONE);
                btnabrchen.setVisibility(View.GONE);
            } else {
                setExpected();
                updateValue();

                pb.setIndeterminate(false);
                pb.setVisibility(View.VISIBLE);
                btnabrchen.setVisibility(View.VISIBLE);
            }
        });
	}
	
	private void setExpected( ) {
		int expected=(int) ((currentExpected)*multiplicator);
		pb.setMax(expected);
	}
	
	protected void updateValue() {
		// A negative current length is shown as zero.
		int value=(int) ((currentValue<0?0:currentValue)*multiplicator);

        if(pb!=null) pb.setProgress(value);
    }
	
	@Override
	public void setCurrentContentLength(int i) {
		currentValue=i;
		activity.runOnUiThread(this::updateValue);
	}
	
	/**
	 * Faktor, mit dem die Werte für die Anzeige skaliert werden.
	 */
	public void setValueUnit( double factor) {
		multiplicator=factor;
	}
}
