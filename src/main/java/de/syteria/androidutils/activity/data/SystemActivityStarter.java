package de.syteria.androidutils.activity.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** startet eine SystemActivity. 
 */
public class SystemActivityStarter {
	private final String action;
	private final Activity activity;
	
	public SystemActivityStarter(Activity activity, String action) {
		this.activity=activity;
		this.action=action;
	}
	
	/**
	 * @param requestCode {@literal < 0} hat die gleiche Wirkung wie <br>
	 * {@code activity.startActivity(Intent)}, <br>
	 * bei einem Wert >= 0 wird stattdessen 
	 * {@code activity.startActivityForResult(Intent, requestCode)} verwendet. <br>
	 * Siehe auch {@linkplain Activity#startActivityForResult(Intent, int)}<br>
	 */
	public void startSystemActivity(int requestCode) {
		Intent intent=new Intent(action);
		
		// The app details screen needs a "package:" URI naming an app, and here it is always this
		// app's own package. Other actions are sent without data.
		if(action.equals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
			// Detailseite der eigenen App aufrufen
			Uri uri = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
			intent.setData(uri);
		}
		
		// With a negative request code the activity starts without a result request, so no
		// onActivityResult callback follows.
		if(requestCode>=0) activity.startActivityForResult(intent, requestCode);
		else 			   activity.startActivity(intent);
	}
}
