// Stand-in for androidx.appcompat (not served by the registries here): the framework Switch under the AppCompat name,
// so that the layout tag androidx.appcompat.widget.SwitchCompat inflates.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {
    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
