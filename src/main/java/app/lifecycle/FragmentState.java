package app.lifecycle;

import android.os.Bundle;

/** Lifecycle level and saved Bundle of a fragment, read by LifecycleCallbackTask. */
public final class FragmentState implements LifecycleStateHolder {
    public int state;
    public Bundle savedState;
}
