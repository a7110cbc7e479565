/*
 * Shows an error-style dialog with a message and one OK button, which starts a system activity for
 * the stored action with the given request code. Visibility changes are published as property
 * changes named VISIBLE, so observers can react while the dialog is open. The activity is held
 * through a weak reference, so once it is collected the calls do nothing.
 */
package de.syteria.androidutils.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.activity.data.SystemActivityStarter;
import de.syteria.utils.enums.MsgBoxStyle;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;

public class SystemSettingsChangeRunner {

  /**
   * Property name used for every visibility event, with the booleans true and false as the old and
   * new values.
   */
  public final static String VISIBLE = "User Dialog is showing";
  private final WeakReference<Activity> activity;
  private final String msg;
  private final PropertyChangeSupport pcs;
  protected String action;
  private boolean isShowing = false;
  private AlertDialog msgBox;

  public SystemSettingsChangeRunner( final Activity activity, final String msg, final String action ) {
    this.activity = new WeakReference<>( activity );
    this.msg = msg;
    this.action = action;
    pcs = new PropertyChangeSupport( this );
  }

  public void runDialogAndSystemIntent( final int requestCode ) {
    final Activity activity = this.activity.get();
    if( activity == null ) return;
    // The isShowing flag prevents a second dialog from being stacked while one is open.
    if( isShowing || activity.isFinishing() ) return;

    final DialogInterface.OnClickListener onClickListener =
       ( dialogInterface, which ) -> {
          final Activity activ = this.activity.get();
          if( activ != null ) {
            new SystemActivityStarter( activ, action ).startSystemActivity( requestCode );
          }
          // The flag is reset before the dialog is cancelled and the hide event fires, so a
          // listener reacting to false sees the runner as idle.
          isShowing = false;
          msgBox.cancel();
          pcs.firePropertyChange( VISIBLE, true, false );
       };

    activity.runOnUiThread( () -> {
       final AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder( MsgBoxStyle.Fehler, activity );

       builder.setMessage( msg );
       builder.setNeutralButton( "OK", onClickListener );
       // The finishing check is repeated here because the activity can finish between posting this
       // block and its run on the UI thread.
       if( !activity.isFinishing() ) {
         msgBox = builder.create();
         msgBox.show();
         isShowing = true;
         pcs.firePropertyChange( VISIBLE, false, true );
       }
    } );
  }

  public void removePropertyChangeListener( final String property, final PropertyChangeListener listener ) {
    pcs.removePropertyChangeListener( property, listener );
  }

  public void addPropertyChangeListener( final String property, final PropertyChangeListener listener ) {
    pcs.addPropertyChangeListener( property, listener );
  }

  /**
   * Fires the hide event even if no dialog was ever created. PropertyChangeSupport drops events
   * only when the old and new values are equal, and true and false never are.
   */
  public void dismiss() {
    isShowing = false;
    if( msgBox != null ) {
      msgBox.cancel();
    }
    pcs.firePropertyChange( VISIBLE, true, false );
  }
}
