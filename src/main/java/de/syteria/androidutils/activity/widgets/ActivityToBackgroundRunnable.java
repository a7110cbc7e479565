/*
 * Reports that an activity went to the background: with service status GREEN it may show a short
 * toast and logs the event, otherwise it only logs why no notice was given, and both log entries,
 * labelled onPause, are skipped when no protocol was passed.
 */
package de.syteria.androidutils.activity.widgets;

import android.app.Activity;
import android.widget.Toast;

import de.syteria.androidutils.R;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

public class ActivityToBackgroundRunnable implements Runnable {
	Activity activity;
	private final ESMProtokoll protokoll;

	public ActivityToBackgroundRunnable(Activity activity, ESMProtokoll protokoll) {
		super();
		this.activity = activity;
		this.protokoll = protokoll;
	}

	@Override
	public void run() {
		StatusFlag serviceStatus=SyteriaFactory.getInstance().getStatusObject().getServiceStatus();
		
		if(serviceStatus==StatusFlag.GREEN) {
			if(SyteriaFactory.getInstance().isProductiveSystem()) {
				ToastRunnable runnable=new ToastRunnable(activity);
				runnable.setTextAndDuration(activity.getString(R.string.msg_going_to_background), Toast.LENGTH_SHORT);
				// run may execute off the UI thread, so the toast is posted through runOnUiThread;
				// it appears only on productive systems.
				activity.runOnUiThread(runnable );
			}
			
			if(protokoll!=null) {
				protokoll.write(ESMProtokoll.Stufe.IMMER, activity.getClass(), "onPause", ESMProtokoll.Kenn.PROG
						, activity.getClass().getSimpleName()+" in den Hintergrund geschoben.", null);
			}
			
		} else {
			if(protokoll!=null) {
				protokoll.write(ESMProtokoll.Stufe.IMMER, activity.getClass(), "onPause", ESMProtokoll.Kenn.PROG
				, activity.getClass().getSimpleName()
						+" in den Hintergrund geschoben, aber nicht benachrichtigt, da ServiceStatus="+serviceStatus
						, null );
			}
		}	
	}

}
