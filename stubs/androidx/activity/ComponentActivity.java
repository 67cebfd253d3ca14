/*
 * Stand-in for androidx.activity's ComponentActivity (the AAR is served, but this build takes no
 * AARs), with the members the screens call: the back-press dispatcher and activity results. A
 * launcher starts the contract's intent for result; the result comes back through onActivityResult
 * to its callback.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class ComponentActivity extends Activity {
    private static final int FIRST_RESULT_REQUEST_CODE = 0xA000;
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(super::onBackPressed);
    private final SparseArray<ResultHandler<?>> resultHandlers = new SparseArray<>();
    private int nextRequestCode = FIRST_RESULT_REQUEST_CODE;

    private static final class ResultHandler<O> {
        final ActivityResultContract<?, O> contract;
        final ActivityResultCallback<O> callback;

        ResultHandler(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    /**
     * This stub accepts registration at any time and numbers requests upward from 0xA000; the
     * library throws if the activity is already started.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                                            ActivityResultCallback<O> callback) {
        final int requestCode = nextRequestCode++;
        resultHandlers.put(requestCode, new ResultHandler<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultHandler<?> handler = resultHandlers.get(requestCode);
        if (handler != null) {
            handler.deliver(resultCode, data);
        }
    }
}
