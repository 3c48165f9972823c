package android.databinding;

import android.view.View;
import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's ViewStubProxy (shrunken to m), written from its callers
 * in binding/: b is the binding of the layout the stub inflates and e the binding that holds the
 * stub. When the stub inflates, the holding binding is invalidated so it binds again. None of the
 * app's stub layouts (app_bar, music_controls) has a binding class, so b stays null.
 */
public class m {
    public ViewDataBinding b;
    public ViewDataBinding e;
    private final ViewStub viewStub;

    public m(ViewStub viewStub) {
        this.viewStub = viewStub;
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                e.d();
            }
        });
    }

    public ViewStub getViewStub() {
        return viewStub;
    }
}
