// Stand-in for androidx.activity (not served by the registries here): only the members this project calls.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
