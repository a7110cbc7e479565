// Stand-in for androidx.activity (not served by the registries here): only the members this project calls.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    /** Starts the activity for the input; the result goes to the callback given at registration. */
    public abstract void launch(I input);
}
