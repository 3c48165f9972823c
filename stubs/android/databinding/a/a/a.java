package android.databinding.a.a;

import android.view.View;

/**
 * Stand-in for the click callback that data binding generates into an app (shrunken to a.a.a),
 * written from its caller in binding/: it hands a click on to the binding's a(View).
 */
public final class a implements View.OnClickListener {
    public interface a_2 {
        void a(View view);
    }

    private final a_2 listener;

    public a(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.a(view);
    }
}
