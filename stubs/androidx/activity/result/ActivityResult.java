// Stand-in for androidx.activity (not served by the registries here): only the members this project calls.
package androidx.activity.result;

import android.content.Intent;

/** The result code and data Intent an activity returned. */
public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
