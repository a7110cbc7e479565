/*
 * Scrolls a list so that a given item ends up at the top. A smooth scroll is posted to the main
 * thread, and once scrolling goes idle a one-shot scroll listener snaps to the exact item with
 * setSelection. getChildAtPosition maps an adapter position to a child view that is currently laid
 * out, which lets the scroll be skipped when the item is already in place.
 */
package de.syteria.androidutils.common;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class OverrideAndroid {

    public static void smoothScrollToPositionFromTop( final AbsListView view, final int position ) {
        View rawChild = getChildAtPosition( view, position );

        // nur scrollen, wenn das Element nicht schon oben steht bzw. nicht weiter gescrollt werden kann
        if ( rawChild == null || ( rawChild.getTop() != 0 && ( rawChild.getTop() <= 0 || view.canScrollVertically( 1 ) ) ) ) {

            AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged( AbsListView absListView, int scrollState ) {
                    if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                        // The listener removes itself first, so it acts only once. Setting it
                        // replaces any scroll listener the caller had installed.
                        view.setOnScrollListener( null );

                        // nach Ende des Scrollens exakt auf die Position springen
                        Handler handler = new Handler( Looper.getMainLooper() );
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                view.setSelection( position );
                            }
                        } );
                    }
                }

                @Override
                public void onScroll( AbsListView absListView, int firstVisibleItem,
                                      int visibleItemCount, int totalItemCount ) {
                }
            };
            view.setOnScrollListener( listener );

            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( new Runnable() {
                @Override
                public void run() {
                    view.smoothScrollToPositionFromTop( position, 0 );
                }
            } );
        }
    }

    public static View getChildAtPosition( final AdapterView view, final int position ) {
        // Child views exist only for visible items, so the position is shifted by the first
        // visible position. For example, position 12 with first visible 10 gives child index 2,
        // and any index outside 0 to childCount-1 returns null.
        final int index = position - view.getFirstVisiblePosition();
        return index >= 0 && index < view.getChildCount() ? view.getChildAt( index )
                                                          : null;
    }
}
