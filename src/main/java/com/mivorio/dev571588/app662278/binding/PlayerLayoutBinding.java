/*
 * Holds the views of a layout with a DrawerLayout, a CoordinatorLayout, banner and ad views, and
 * two ViewStubs wrapped in m. The bindings array has ten slots: 0 and 1 are the drawer and
 * coordinator, and 2 to 9 are listed in sViewsWithIds by resource id. It observes no fields and
 * keeps no variables, so c() only clears dirtyFlags and passes each stub's non-null b to a. The
 * constructor calls d(), which sets the flags to 0x1 and calls g().
 */
package com.mivorio.dev571588.app662278.binding;

import android.databinding.ViewDataBinding;
import android.databinding.m;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev571588.app662278.R;

public final class PlayerLayoutBinding extends ViewDataBinding {
    private static final ViewDataBinding.b sIncludes = null;
    /**
     * Maps each resource id to its slot: 2 the background image, 3 and 4 the stubs, 5 to 9 the
     * banner and ad views.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static
    {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
    // views
    public final m appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final m musicControlsStub;

    public PlayerLayoutBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = a(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        // Slot 3 must hold a ViewStub for this cast to succeed, and the same holds for slot 4;
        // each wrapper's e is set to this binding.
        this.appBarStub = new m((ViewStub) bindings[3]);
        this.appBarStub.e = this;
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        // Slots 0 and 1 are the only views whose tags are cleared.
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new m((ViewStub) bindings[4]);
        this.musicControlsStub.e = this;
        b_(root);
        d();
    }
    /**
     * Starts at -1 and becomes 0x1 when the constructor calls d().
     */
    private long dirtyFlags = -1;
    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        return true;
    }

    @Override
    protected final void c() {
        synchronized(this) {
                this.dirtyFlags = 0;
        }
        if (appBarStub.b != null) { a(appBarStub.b); }
        if (musicControlsStub.b != null) { a(musicControlsStub.b); }
    }
    @Override
    public final void d() {
        synchronized(this) {
            dirtyFlags = 0x1;
        }
        g();
    }
    @Override
    public final boolean e() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }
}
