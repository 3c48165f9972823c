/*
 * Binds a LinearLayout that has five observed field slots (0 to 4) and stores nine variables by
 * id, while its c() pass clears the dirty bits and writes no view. A change on slot n with field
 * id 0 sets bit 1 << n, so slot 4 sets 0x10; other field ids are ignored. Storing a variable sets
 * no bit. The constructor calls d(), which sets the flags to 0x200 and calls g().
 */
package com.mivorio.dev571588.app662278.binding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev571588.app662278.MusicItemModel;
import com.mivorio.dev571588.app662278.MusicTrack;

public final class ListItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final LinearLayout rootLayout;
    // variables
    private MusicItemModel item;
    private ViewDataBinding childBinding;
    private ObservableInt progressMax;
    private String title;
    private int position;
    private MusicTrack track;
    private int colorIndex;
    private ObservableBoolean selected;
    private ObservableInt progress;

    public ListItemBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 5);
        // The array holds one entry; index 0 is the root layout, whose tag is cleared.
        final Object[] bindings = a(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        b_(root);
        d();
    }
    /**
     * Starts at -1, but the constructor's d() call sets it to 0x200; bits 0x1 to 0x10 come only
     * from the slot handlers.
     */
    private long dirtyFlags = -1;
    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeField0((int) fieldId);
            case 1 :
                return onChangeField1((int) fieldId);
            case 2 :
                return onChangeField2((int) fieldId);
            case 3 :
                return onChangeField3((int) fieldId);
            case 4 :
                return onChangeField4((int) fieldId);
        }
        return false;
    }
    /**
     * Slot 0 maps to 0x1; each following handler has the same shape with the next bit up.
     */
    private boolean onChangeField0(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField1(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField2(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField3(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x8;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeField4(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x10;
            }
            return true;
        }
        return false;
    }


    @Override
    public final boolean a(int variableId, Object variable) {
        boolean variableSet = true;
        if (30 == variableId) {

            this.item = (MusicItemModel) variable;
        }
        else if (29 == variableId) {

            this.selected = (ObservableBoolean) variable;
        }
        else if (21 == variableId) {

            this.childBinding = (ViewDataBinding) variable;
        }
        else if (28 == variableId) {

            this.progressMax = (ObservableInt) variable;
        }
        else if (52 == variableId) {

            this.progress = (ObservableInt) variable;
        }
        else if (54 == variableId) {

            this.title = (String) variable;
        }
        else if (51 == variableId) {

            this.colorIndex = (int) variable;
        }
        else if (42 == variableId) {

            this.position = (int) variable;
        }
        else if (26 == variableId) {

            this.track = (MusicTrack) variable;
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected final void c() {
        synchronized(this) {
                this.dirtyFlags = 0;
        }
    }
    @Override
    public final void d() {
        synchronized(this) {
            dirtyFlags = 0x200;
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
