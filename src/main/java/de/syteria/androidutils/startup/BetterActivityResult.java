/*
 * Wraps an AndroidX activity-result registration so that the callback can be chosen when launching
 * instead of when registering. The constructor registers callOnActivityResult with the caller as
 * the fixed result callback and keeps the launcher it returns. launch may store a new callback in
 * the shared onActivityResult field before starting the launcher. The result later arrives at
 * callOnActivityResult, which forwards it to whatever callback the field holds at that moment.
 */
package de.syteria.androidutils.startup;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

@SuppressWarnings("unused")
public class BetterActivityResult<Input, Result> {

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    public static <Input, Result> BetterActivityResult<Input, Result> registerForActivityResult(
            ActivityResultCaller caller, ActivityResultContract<Input, Result> contract, OnActivityResult<Result> onActivityResult) {
        return new BetterActivityResult<>(caller, contract, onActivityResult);
    }

    public static <Input, Result> BetterActivityResult<Input, Result> registerForActivityResult(
            ActivityResultCaller caller, ActivityResultContract<Input, Result> contract) {
        return registerForActivityResult(caller, contract, null);
    }

    public static BetterActivityResult<Intent, ActivityResult> registerActivityForResult(
            ActivityResultCaller caller) {
        return registerForActivityResult(caller, new ActivityResultContracts.StartActivityForResult());
    }

    /**
     * Not final, because setOnActivityResult and launch replace it; a result goes to the callback
     * present when it arrives, not the one present at launch.
     */
    private OnActivityResult<Result> onActivityResult;
    private final ActivityResultLauncher<Input> launcher;

    /**
     * Use one of the 'register' methods to use this for your Activity/Fragment.
     */
    public BetterActivityResult(ActivityResultCaller caller, ActivityResultContract<Input, Result> contract, OnActivityResult<Result> onActivityResult) {
        this.onActivityResult = onActivityResult;
        // this looks funky, but it is just registering a onActivityResult method with ActivityResultLauncher.
        this.launcher = caller.registerForActivityResult(contract, this::callOnActivityResult);
    }

    public void setOnActivityResult(OnActivityResult<Result> onActivityResult) {
        this.onActivityResult = onActivityResult;
    }

    public void launch(Input input, OnActivityResult<Result> onActivityResult) {
        // A null callback keeps the one already stored, and a non-null one stays stored for later
        // launches too.
        if(onActivityResult != null) this.onActivityResult = onActivityResult;
        launcher.launch(input);
    }

    @SuppressWarnings("unused")
    public void launch(Input input) {
        launch(input, this.onActivityResult);
    }

    private void callOnActivityResult(Result result) {
        // With no callback stored, the result is dropped without notice.
        if(onActivityResult != null) onActivityResult.onActivityResult(result);
    }
}
