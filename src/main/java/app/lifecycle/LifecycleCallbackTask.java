/*
 * Replays the lifecycle stages a host has already reached to a callback, so a callback registered
 * late catches up. The kind field picks how target is cast: 0 reads it as a LifecycleState, and
 * anything else reads it as a FragmentState. A mismatch throws ClassCastException in run. Each
 * branch reads the host's numeric state and saved Bundle, then calls the callback in create,
 * start, resume, stop order.
 */
package app.lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public final class LifecycleCallbackTask implements Runnable {
    public final int kind; // 0 for LifecycleState, otherwise FragmentState
    public final Object target;
    public final LifecycleCallback callback;
    public final String key;

    public LifecycleCallbackTask(LifecycleStateHolder target, LifecycleCallback callback, String key, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:{
                LifecycleState state = (LifecycleState) this.target;
                // Any state above 0 means creation happened. The callback gets the sub-Bundle
                // stored under key, or null when there is no saved state or no entry for that key.
                if(state.state > 0) {
                    Bundle bundle = state.savedState;
                    Bundle callbackBundle = null;
                    if(bundle != null)
                        callbackBundle = bundle.getBundle(this.key);
                    this.callback.onCreate(callbackBundle);
                }
                // The checks are cumulative, not exclusive: for state 3, onCreate, onStart and
                // onResume all run, in that order.
                if(state.state >= 2)
                    this.callback.onStart();
                if(state.state >= 3)
                    this.callback.onResume();
                if(state.state >= 4)
                    this.callback.onStop();
                if(state.state >= 5)
                    this.callback.getClass();
                break;

            }
            default: {
                FragmentState state = (FragmentState) this.target;
                if(state.state > 0) {
                    Bundle bundle = state.savedState;
                    Bundle callbackBundle = null;
                    if(bundle != null)
                        callbackBundle = bundle.getBundle(this.key);
                    this.callback.onCreate(callbackBundle);
                }
                if(state.state >= 2)
                    this.callback.onStart();
                if(state.state >= 3)
                    this.callback.onResume();
                if(state.state >= 4)
                    this.callback.onStop();
                if(state.state >= 5)
                    this.callback.getClass();
                break;
            }

        }
    }
}
