package android.databinding;

/**
 * Stand-in for the data-binding runtime's ObservableField, written from its callers in binding/,
 * which read an item's image through get().
 */
public class ObservableField<T> extends BaseObservable {
    private final T value;

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
