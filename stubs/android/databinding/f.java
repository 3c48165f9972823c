package android.databinding;

/**
 * Stand-in for the data-binding runtime's DataBindingComponent (shrunken to f), written from its
 * callers in binding/: the app has no binding adapters of its own, so nothing implements it and
 * the bindings are given null.
 */
public interface f {
}
