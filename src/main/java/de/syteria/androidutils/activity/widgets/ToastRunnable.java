/*
 * Shows a toast and, when a duration in milliseconds is set, re-shows it on a one-second countdown
 * until the time runs out or cancelandclear is called. setTextAndDuration sets the text and the
 * Toast's own length flag, while setDuration sets the countdown length.
 */
package de.syteria.androidutils.activity.widgets;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
  private String text;
  private int duration;
  private int durationflag;
  private final Context context;
  private boolean canceled = false;
  private Toast toast;
  private CountDownTimer toastCountDown;

  public ToastRunnable(Context c) {
    context = c;
    duration = 0;
  }

  public void setTextAndDuration(String textvar, int durationVar) {
    text = textvar;
    durationflag = durationVar;
  }

  public void setDuration(int durationVar) {
    duration = durationVar;
  }

  @Override
  public void run() {
    canceled = false;
    // durationflag is passed as the Toast length, which is separate from the countdown duration.
    toast = Toast.makeText(context, text, durationflag);
    toastCountDown = new CountDownTimer(duration, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (!canceled) {
          toast.show();
        } else {
          toast.cancel();
          toastCountDown.cancel();
        }
      }

      @Override
      public void onFinish() {
        toast.cancel();
      }
    };
    toast.show();
    // With duration 0 the toast is shown once. With 5000, it is re-shown on each tick for about
    // five seconds and then cancelled.
    if (duration != 0) {
      toastCountDown.start();
    }
  }

  /**
   * Changes the text of the current toast, so run must have created one first.
   */
  public void setText(String t) {
    toast.setText(t);
  }

  /**
   * The next tick cancels both toast and timer. The cleared text and duration make a later run
   * show an empty toast once, unless new values are set first.
   */
  public void cancelandclear() {
    duration = 0;
    canceled = true;
    text = "";
  }
}
