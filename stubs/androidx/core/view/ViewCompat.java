// Stand-in for androidx.core (not served by the registries here): only the members this project calls,
// handing on to android.view.View.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        v.setOnApplyWindowInsetsListener(listener == null ? null
                : (view, insets) -> listener.onApplyWindowInsets(view, new WindowInsetsCompat(insets)).insets);
    }
}
