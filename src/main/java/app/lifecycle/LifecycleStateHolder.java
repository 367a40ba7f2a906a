package app.lifecycle;

/** The type of both lifecycle states, LifecycleState and FragmentState. */
public interface LifecycleStateHolder {
}
