package android.databinding.a.a;

import android.view.View;

/**
 * Stand-in for the long-click callback that data binding generates into an app (shrunken to
 * a.a.b), written from its caller in binding/: it hands a long click on to the binding's a().
 */
public final class b implements View.OnLongClickListener {
    public interface a {
        boolean a();
    }

    private final a listener;

    public b(a listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener.a();
    }
}
