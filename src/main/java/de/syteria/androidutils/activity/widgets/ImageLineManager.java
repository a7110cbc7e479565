/*
 * Keeps weak handles to a row of status widgets (GPS, internet and printer icons plus one action
 * text view inside a parent layout) and changes their visibility, images and text without keeping
 * them alive. Instances come from the nested Build, whose single text view seeds both the textView
 * and view references, and the internet icon starts hidden. Visibility changes go through
 * setViewVisibility, which posts to the view's message queue once it is attached, while text is
 * set at once on the calling thread. As a PropertyChangeListener it reacts to GPS status events by
 * switching the GPS icon's click listener. shutdown drops every reference, so later show and hide
 * calls do nothing.
 */
package de.syteria.androidutils.activity.widgets;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.syteria.androidutils.R;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.Builder;
import de.syteria.utils.esmobjects.Fahrzeug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public class ImageLineManager implements PropertyChangeListener {
    
    /**
     * Parent whose first child replaceButtonWith swaps out; held weakly so the manager does not
     * keep the layout alive.
     */
    private WeakReference<ViewGroup> layout;
    private WeakReference<ImageView> imageGps;
    private WeakReference<ImageView> imageInternet;
    private WeakReference<ImageView> imagePrinter;
    /**
     * textView and view start out as the same view from Build.textView; replaceButtonWith with a
     * plain View sets textView to null while view moves to the new child.
     */
    private WeakReference<TextView> textView;
    private WeakReference<View> view;
    private WeakReference<OnClickListener> onClickGpsSystemActivityListener;
    
    //<editor-fold defaultstate="collapsed" desc="Constructor">
    private ImageLineManager(Build b) {
        layout = b.parentLayout != null? new WeakReference(b.parentLayout) : null;
        imageGps = b.imageGps != null? new WeakReference(b.imageGps) : null;
        imageInternet = b.imageInternet != null? new WeakReference(b.imageInternet) : null;
        imagePrinter = b.imagePrinter != null? new WeakReference(b.imagePrinter) : null;
        textView = b.view != null?  new WeakReference(b.view) : null;
        view = b.view != null?  new WeakReference(b.view) : null;
        onClickGpsSystemActivityListener = b.onClickGpsSystemActivityListener != null? new WeakReference(b.onClickGpsSystemActivityListener): null;
        
        // The internet icon begins hidden, so showInternetImage must be called to reveal it.
        hideInternetImage();
    }
    //</editor-fold>
    
    /**
     * INTERNET
     * **********************************
     * Takes no effect, if no internet image was set in constructor!
     */
    //<editor-fold defaultstate="collapsed" desc="Internet">
    public void hideInternetImage() {
        if (imageInternet != null)
        setViewVisibility(imageInternet, View.GONE);
    }
    
    /**
     * PRINTER
     * **********************************
     * Takes no effect, if no Printer image was set in constructor!
     */
    //<editor-fold defaultstate="collapsed" desc="Printer">
    public void hidePrinterImage() {
        if (imagePrinter != null)
        setViewVisibility(imagePrinter, View.GONE);
    }
        
    /**
     * GPS
     * **********************************
     * Takes no effect, if no image gps was set in constructor!
     */
    //<editor-fold defaultstate="collapsed" desc="GPS">
    public void hideGpsImage() {
        if (imageGps != null)
            setViewVisibility(imageGps, View.GONE);
    }
    
    public void showPrinterImage() {
        if (imagePrinter != null)
            setViewVisibility(imagePrinter, View.VISIBLE);
    }
    public void showGpsImage () {
        if (imageGps != null)
            setViewVisibility(imageGps, View.VISIBLE);
    }
    
    public void showInternetImage() {
        if (imageInternet != null)
            setViewVisibility(imageInternet, View.VISIBLE);
    };
    //</editor-fold>
    
    /**
     * Auftrag Accept deletion, assign order, remove FZ
     * if TextView=null ... try to set view to VISIBLE
     *
     */
    //<editor-fold defaultstate="collapsed" desc="Auftrag">
    public void hideAuftragAction() {
        // Prefers textView; view is used only after replaceButtonWith with a plain View has
        // cleared textView. INVISIBLE keeps the slot's space in the row, unlike GONE.
        if (textView != null)
        setViewVisibility(textView, View.INVISIBLE);
        else if (view != null)
        setViewVisibility(view, View.INVISIBLE);
    }
    
    public void showAuftragAction() {
        if (textView != null)
            setViewVisibility(textView, View.VISIBLE);
        else {
            if (view != null)
            setViewVisibility(view, View.VISIBLE);
        }
    }
    //</editor-fold>
    
    public void setTextViewText(String text) {
        if (textView != null) {
            TextView t = textView.get();
            
            if (t!= null)
                t.setText(text);
        }
    }
    
    /**
     *
     * @param newView - the new View to set
     */
    //<editor-fold defaultstate="collapsed" desc="replaceButtonWith">
    public void replaceButtonWith(TextView newView) {
        // Must run before textView is reassigned, because the View overload sets textView to null;
        // swapping the two lines would leave the text methods with no target.
        replaceButtonWith((View) newView);
        textView = new WeakReference(newView);
    }
    
    
    public void replaceButtonWith(View newView) {
        // The old view is read before anything changes so it can be hidden and removed from the
        // parent below.
        View oldView = view.get();
        
        if (textView != null) {
            TextView tv = textView.get();
            
            if (tv!= null)
            tv.setVisibility(View.GONE);
        }
        // After this, setTextViewText, setText and the Auftrag show/hide methods no longer reach a
        // text view unless the TextView overload restores one.
        textView = null;
        ViewGroup parent = layout.get();
        if (oldView != null) {
        oldView.setVisibility(View.GONE);
        
        if (parent != null)
            parent.removeView(oldView);
        }
        // A null newView only removes the old view; view then still refers to the removed one.
        if (newView == null) {
            return;
        }

        // Full width, wrap height and weight 2, so in a horizontal LinearLayout it takes twice the
        // spare space of a weight-1 sibling; margins are 2 px left and 10 px right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        params.setMargins(2, 0 , 10,0);
        params.gravity=Gravity.CENTER_VERTICAL;
        newView.setLayoutParams(params);
        
        if (parent != null) {
        // Index 0 puts the new view first in the row. view is updated only while the parent still
        // exists, so a collected layout leaves view pointing at the old view.
        parent.addView(newView,0);
        parent.invalidate();
        view = new WeakReference(newView);
        }
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="setImageResource">
    
    public void setImageResourceInternet(int drawable) {
        if (imageInternet != null)
            setImageResource(imageInternet, drawable);
    }
    
    private void setImageResource(WeakReference<ImageView> image, int drawable) {
        ImageView view = image.get();
        if (view == null)
            return;
        
        view.setImageResource(drawable);
        // The resource id is also stored as the view's tag so other code can read back which
        // drawable the icon currently shows.
        view.setTag(drawable);
    }
    
    public void setImageResourceGps(int drawable) {
        if (imageGps != null)
            setImageResource(imageGps, drawable);
    }
    
    public void setImageResourcePrinter(int drawable) {
        if (imagePrinter != null)
            setImageResource(imagePrinter, drawable);
    }
    //</editor-fold>
    
    /**
    * Utility to set Text with validation
    * @param auftrag
    * @param res
    */
    public void setText(Auftrag auftrag, Resources res) {
        // The vehicle lookup by getFzPs and getVdvServer runs before any check, even when no text
        // view is set.
        Fahrzeug fz = PersisterFactory.getInstance().getFahrzeugPersister()
                .getFZ(auftrag.getFzPs(), auftrag.getVdvServer());

        if (textView != null) {
            // Cases are tried in order and the first match wins: status L gives the
            // accept-deletion label, fzPs 0 the assign-job label, an own vehicle the renew or
            // unassign label, and any other vehicle hides the text view entirely.
            if (auftrag.getAuftragStatus() == AuftragStatus.L) {
                setViewText(textView, res.getString(R.string.label_accept_deletion));
                return;
            }
            
            if (auftrag.getFzPs() == 0) {
                setViewText(textView, res.getString(R.string.label_assign_job));
                return;
            }
            
            // For an own vehicle, ueber status X selects the renew-assignment label and any other
            // ueber status selects unassign.
            if (fz.isEigenesFahrzeug()) {
                if (auftrag.getUeberStatus() == AuftragUeberStatus.X)
                    setViewText(textView, res.getString(R.string.label_renew_vehicle_assignment));
                else
                    setViewText(textView, res.getString(R.string.label_unassign_job));
            }
            else
                setViewVisibility(textView, View.GONE);
            return;
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="SetViewVisibility">
    /**
     * Sets the view visibility. If the view is attached to a window,
     * the change is posted and this returns immediately; otherwise it is set directly.
     * @param img
     * @param visibility 
     */
    private void setViewVisibility(WeakReference<? extends View> img, int visibility) {
        View i = img.get();
        
        if (i == null)
            return;
        
        Runnable r = () -> {
                i.setVisibility(visibility);
        };
        
        // A non-null window token means the view is attached, so the change is queued on its UI
        // thread and applied later; before attachment it is applied on the calling thread right
        // away.
        if (i.getWindowToken() != null)
        i.post(r);
        else
            r.run();
    }
    //</editor-fold>
    
    /**
     * Sets the viewText synchron!
     * @param txt
     * @param text 
     */
    private void setViewText(WeakReference<? extends TextView> txt, String text) {
        TextView t = txt.get();
        
        if (t == null)
            return;
        
        // Unlike setViewVisibility, nothing is posted: the text changes immediately on the calling
        // thread.
        Runnable r = ()-> t.setText(text);      
        r.run();
    }
    
    
    /**
     * Listening for PROPERTY_GPS_gpsStatus
     * which sets the click listener of the GPS image
     * @param evt (PROPERTY_GPS_gpsStatus, StatusFlag)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events with any other property name are ignored.
        if (evt.getPropertyName().equals("PROPERTY_GPS_gpsStatus")) {
            if (imageGps == null)
                return;
            
            ImageView v = imageGps.get();
            
            if (v == null)
                return;
            
            // GREEN removes the listener so tapping the icon does nothing; any other flag installs
            // the listener given to Build, or none if it was never set or has been collected.
            if (evt.getNewValue().equals(StatusFlag.GREEN))
                v.setOnClickListener(null);
            else
                v.setOnClickListener(onClickGpsSystemActivityListener != null? onClickGpsSystemActivityListener.get() : null);
        }
    }
    
    /**
     *  Cleans up all WeakReferences
     */
    public void shutdown() {
        // Only the references are dropped; the views keep their current visibility, text and
        // listeners.
        layout = null;
        imageGps = null;
        imageInternet = null;
        imagePrinter = null;
        textView = null;
        view = null;
        onClickGpsSystemActivityListener = null;
    }

    //<editor-fold defaultstate="collapsed" desc="Builder">
    
    public static class Build implements Builder<ImageLineManager> {

        /**
         * The only value passed to the constructor; every other field stays null unless its setter
         * is called, and the manager's methods for a missing icon then do nothing.
         */
        private final ViewGroup parentLayout;
        private ImageView imageGps;
        private ImageView imageInternet;
        private ImageView imagePrinter;
        private OnClickListener onClickGpsSystemActivityListener;
        /**
         * Becomes both the textView and the view reference of the built manager.
         */
        private TextView view;

        
        public Build(ViewGroup parentLayout) {
            this.parentLayout = parentLayout;
        }
        

        public Build imageGps(ImageView image) {
            this.imageGps = image;
            return this;
        }

        public Build imageInternet(ImageView image) {
            this.imageInternet = image;
            return this;
        }

        public Build imagePrinter(ImageView image) {
            this.imagePrinter = image;
            return this;
        }

        public Build textView(TextView view) {
            this.view = view;
            return this;
        }

        public Build onClickGpsSystemActivityListener(OnClickListener onClickGpsSystemActivityListener) {
            this.onClickGpsSystemActivityListener = onClickGpsSystemActivityListener;
            return this;
        }

        
        /**
         * returns ImageLineManager
         * 
         * @return ImageLineManager 
         */
        @Override
        public ImageLineManager build() {
            // Each call creates a new manager wrapping the same views, each with its own weak
            // references.
            return new ImageLineManager(this);
        }
    }
    //</editor-fold>
}
