package app.lifecycle;

import android.os.Bundle;

/** Lifecycle level and saved Bundle of an activity, read by LifecycleCallbackTask. */
public final class LifecycleState implements LifecycleStateHolder {
    public int state;
    public Bundle savedState;
}
