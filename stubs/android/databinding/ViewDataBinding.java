package android.databinding;

import android.util.SparseIntArray;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding, written from its callers in binding/,
 * which name its members as a shrinker left them. Only those members are here:
 * a(f, View, int, b, SparseIntArray) is mapBindings, b_ setRootTag, c() executeBindings,
 * d() invalidateAll, e() hasPendingBindings, g() requestRebind, a(int, int) onFieldChange,
 * a(int, Object) setVariable, a(Object, a) registerTo and f() unregisterFrom for local field 0,
 * a(ViewDataBinding) executeBindingsOn, b_3 CREATE_PROPERTY_LISTENER, c_3 the local field
 * observers and d the root view.
 */
public abstract class ViewDataBinding extends BaseObservable {
    private static final String BINDING_TAG_PREFIX = "binding_";

    /** Makes the listener that watches one local field of a binding. */
    protected interface a {
        f create(ViewDataBinding binding, int localFieldId);
    }

    /** Layouts included into a binding's layout: none here, so the bindings pass null. */
    protected static class b {
    }

    /**
     * Watches one observable for a binding, holding the binding weakly. c is the observable
     * watched, null while unregistered.
     */
    protected static class f extends WeakReference<ViewDataBinding> implements BaseObservable.OnPropertyChangedCallback {
        private final int localFieldId;
        public Object c;

        f(ViewDataBinding binding, int localFieldId) {
            super(binding);
            this.localFieldId = localFieldId;
        }

        void setTarget(Object target) {
            unregister();
            c = target;
            if (c != null) {
                ((BaseObservable) c).addOnPropertyChangedCallback(this);
            }
        }

        boolean unregister() {
            boolean registered = c != null;
            if (registered) {
                ((BaseObservable) c).removeOnPropertyChangedCallback(this);
            }
            c = null;
            return registered;
        }

        @Override
        public void onPropertyChanged(BaseObservable sender, int propertyId) {
            ViewDataBinding binding = get();
            if (binding == null) {
                unregister();
            } else if (sender == c && binding.a(localFieldId, propertyId)) {
                binding.g();
            }
        }
    }

    protected static final a b_3 = new a() {
        @Override
        public f create(ViewDataBinding binding, int localFieldId) {
            return new f(binding, localFieldId);
        }
    };

    protected f[] c_3;
    protected final View d;
    private boolean pendingRebind;
    private boolean executing;
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            executePendingBindings();
        }
    };

    /** The component is not kept: the app has no binding adapters that would need it. */
    protected ViewDataBinding(android.databinding.f bindingComponent, View root, int localFieldCount) {
        c_3 = new f[localFieldCount];
        d = root;
    }

    protected abstract boolean a(int localFieldId, int fieldId);

    public abstract boolean a(int variableId, Object value);

    protected abstract void c();

    public abstract void d();

    public abstract boolean e();

    /** Ties the root view to its binding. */
    protected void b_(View root) {
        root.setTag(this);
    }

    /** Runs the pending bindings on the next frame; repeated requests before it share that frame. */
    protected void g() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    private void executePendingBindings() {
        if (executing) {
            g();
            return;
        }
        if (!e()) {
            return;
        }
        executing = true;
        c();
        executing = false;
    }

    protected static void a(ViewDataBinding binding) {
        binding.executePendingBindings();
    }

    /** Watches observable as local field 0, reusing that field's listener if it has one. */
    protected void a(Object observable, a creator) {
        if (observable == null) {
            return;
        }
        f listener = c_3[0];
        if (listener == null) {
            listener = creator.create(this, 0);
            c_3[0] = listener;
        }
        listener.setTarget(observable);
    }

    /** Stops watching local field 0. */
    protected boolean f() {
        f listener = c_3[0];
        return listener != null && listener.unregister();
    }

    /**
     * Finds the views a binding holds: the root by its tag "layout/NAME_N", other views by their
     * tags "binding_N" (N is the slot), and views without such a tag by id through viewsWithIds.
     */
    protected static Object[] a(android.databinding.f bindingComponent, View root, int numBindings, b includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object objTag = view.getTag();
        String tag = objTag instanceof String ? (String) objTag : null;
        int index = -1;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            index = Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1));
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            index = Integer.parseInt(tag.substring(BINDING_TAG_PREFIX.length()));
        } else if (view.getId() > 0 && viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
