/*
 * On each new position fix, switches a stop image on the activity's UI thread and remembers the
 * stop id of that fix. The image is visible only while the status is AUF_HST. It shows the stop
 * icon for a non-negative id and the address icon otherwise.
 */
package de.syteria.androidutils.signal;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.syteria.androidutils.R;
import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungListener;
import de.syteria.utils.init.ESMInit;

/**
 * OrtungsLIstener auf Details-Ebene
 */
public class GpsDetailOrtungListener implements OrtungListener {

	private final ESMInit instance = ESMInit.getInstance();
	private final Activity activity;
	private final ImageView hstImage;
	/**
	 * This is written on the UI thread inside newOrtung and read through getCurrentHpktPs.
	 */
	private int currentHstPs;

	public GpsDetailOrtungListener(Activity activity, ImageView hstImage) {
		this.activity = activity;
		this.hstImage = hstImage;
	}

	public int getCurrentHpktPs() {
		return currentHstPs;
	}

	@Override
	public void newOrtung(Ortung ortung) {
		activity.runOnUiThread(() -> {
			if (instance.isInTestAnzeige()) {
				Toast.makeText(hstImage.getContext(), "Pos: :" + ortung.getKoordinate().toString(), Toast.LENGTH_SHORT).show();
			}
			// The id is stored for every status, not only for AUF_HST, so it always matches the
			// latest fix.
			currentHstPs = ortung.getHalstestelleId(); // PS der HST merken
			switch (ortung.getStatus()) { // Nur bei AUF_HST werden Bilder bearbeitet
				case AUF_HST:
					if (ortung.getHalstestelleId() >= 0) {
						hstImage.setImageResource(R.drawable.haltestelle);
						// The tag holds the same resource id, so other code can read which icon is
						// currently shown.
						hstImage.setTag(R.drawable.haltestelle);
					} else {
						hstImage.setImageResource(R.drawable.adresse);
						hstImage.setTag(R.drawable.adresse);
					}
					hstImage.setVisibility(View.VISIBLE);
					break;
				default:
					hstImage.setVisibility(View.GONE);
					break;
			}
		});
	}

}
