package android.databinding;

/**
 * Stand-in for the data-binding runtime's ObservableBoolean, written from its callers in binding/:
 * ListItemBinding takes it as a variable type only, so it has no members of its own.
 */
public class ObservableBoolean extends BaseObservable {
}
