/*
 * Binds a MusicItemModel to an icon ImageView inside a ConstraintLayout. Setting the item or
 * track, or a change on an observed item property, ORs bits into dirtyFlags under the instance
 * lock. c() then takes and clears those bits in one step and refreshes only the parts each bit
 * covers: the icon image and tint, the icon background colour, and the root listeners. The click
 * methods read the current item and track when they run and forward to the item's own listeners.
 * The constructor calls d(), which puts 0x40 in the flags, and every update block in c() includes
 * that bit.
 */
package com.mivorio.dev571588.app662278.binding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.mivorio.dev571588.app662278.BindingAdapters;
import com.mivorio.dev571588.app662278.ColorUtils;
import com.mivorio.dev571588.app662278.ImageColorInfo;
import com.mivorio.dev571588.app662278.MusicItemModel;
import com.mivorio.dev571588.app662278.MusicTrack;
import com.mivorio.dev571588.app662278.ThemeUtils;

public class ClickableItemBinding extends ViewDataBinding implements android.databinding.a.a.a.a_2, android.databinding.a.a.b.a  {
    private static final ViewDataBinding.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final ImageView icon;
    public final ConstraintLayout root;
    // variables
    private MusicItemModel item;
    private ClickableItemBinding parentBinding;
    private int position;
    private MusicTrack track;
    // listeners
        private final View.OnClickListener clickListener;
        private final View.OnLongClickListener longClickListener;

    public ClickableItemBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 2);
        final Object[] bindings = a(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.icon = (ImageView) bindings[1];
        this.icon.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        b_(root);
        longClickListener = new android.databinding.a.a.b(this);
        clickListener = new android.databinding.a.a.a(this);
        d();
    }
    /**
     * Starts with every bit set, but the constructor's call to d() replaces this with 0x40. Bits:
     * 0x1 item set or its field id 0 changed, 0x2 slot 1 change, 0x8 track set, 0x10 item field
     * 44, 0x20 item field 3, 0x40 full refresh.
     */
    private long dirtyFlags = -1;
    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem(fieldId);
            case 1 :
                return onChangePosition(fieldId);
        }
        return false;
    }
    /**
     * Field id 0 marks the whole item (0x1), which reaches every item-dependent view; ids 44 and 3
     * mark narrower bits, and any other id is ignored and returns false.
     */
    private boolean onChangeItem(int fieldId) {
        if ((fieldId == 0)) {
            synchronized(this) {
                    this.dirtyFlags |= 0x1;
            }
            return true;
        }
        else if ((fieldId == 44)) {
            synchronized(this) {
                    this.dirtyFlags |= 0x10;
            }
            return true;
        }
        else if ((fieldId == 3)) {
            synchronized(this) {
                    this.dirtyFlags |= 0x20;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePosition(int fieldId) {
        if ((fieldId == 0)) {
            synchronized(this) {
                    this.dirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }


    @Override
    public final boolean a(int variableId, Object variable) {
        boolean variableSet = true;
        if (30 == variableId) {

            MusicItemModel newItem = (MusicItemModel) variable;
            // move the property listener from the previous item to the new one
            ViewDataBinding.a listenerCreator = ViewDataBinding.b_3;
            // A null item only calls f(). For a non-null item the f()/a(newItem, listenerCreator)
            // calls run only when c_3[0] is empty or its c holds a different object, so setting
            // the same item again does not repeat them.
            if (newItem == null) {
                super.f();
            } else {
                ViewDataBinding.f listener = c_3[0];
                if (listener != null) {
                    if (listener.c != newItem) {
                        super.f();
                        super.a(newItem, listenerCreator);
                    }
                } else {
                    super.a(newItem, listenerCreator);
                }
            }
            this.item = newItem;
            synchronized(this) {
                dirtyFlags |= 0x1;
            }
            a(30);
                        super.g();
        }
        else if (21 == variableId) {

            this.parentBinding = (ClickableItemBinding) variable;
        }
        else if (42 == variableId) {

            this.position = (int) variable;
        }
        else if (26 == variableId) {

            // The track feeds no view in c(); it is read by the click-forwarding method a(View).
            this.track = (MusicTrack) variable;
            synchronized(this) {
                dirtyFlags |= 0x8;
            }
            a(26);
                        super.g();
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected final void c() {
        // The bits are copied and cleared in one locked step, so a bit set by another thread after
        // this point stays for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        MusicItemModel item = this.item;
        int backgroundColor = 0;
        ImageColorInfo colorInfo = null;
        MusicItemModel.ImageRequest.Builder imageRequest = null;

        // Masks choose the work: 0x61 (0x40|0x20|0x1) for the background, 0x51 (0x40|0x10|0x1) for
        // the image, 0x40 for the listeners. Example: a change to item field 44 sets 0x10; 0x10 &
        // 0x61 is 0, so only the image is rebuilt and the background is left as it was.
        if ((dirtyFlags & 0x71) != 0) {
            if (((dirtyFlags & 0x61) != 0) && (item != null) && (item.colorInfoProvider != null)) {
                colorInfo = item.colorInfoProvider.getColorInfo(1);
            }
            // With a null item the builder, tint and imageRequest stay null and backgroundColor
            // stays 0, so loadImage below receives a null request.
            if ((dirtyFlags & 0x51) != 0) {
                MusicItemModel.ImageRequest.Builder builder = null;
                if ((item) != (null)) {
                    backgroundColor = item.backgroundColor;
                    if (item.image != null) {
                        item.image.get();
                    }
                    builder = item.createImageRequest();
                }
                ColorStateList iconTint = null;
                if ((item) != (null)) {
                    Context context = this.d.getContext();
                    // white icon on dark backgrounds, black otherwise
                    int iconColor = ColorUtils.normalizeColor(ColorUtils.isDark(backgroundColor) ? -1 : -16777216);
                    iconTint = ColorUtils.createColorStateList(iconColor, ThemeUtils.deriveColor(context, iconColor));
                }
                // Mode, background colour and tint are applied only when the item produced a
                // builder; whatever tint returns becomes the request passed to loadImage.
                if (builder != null) {

                    builder.mode = 1;
                }
                if (builder != null) {

                    builder.backgroundColor = backgroundColor;
                }
                if (builder != null) {

                    imageRequest = builder.tint(iconTint);
                }
            }
        }
        if ((dirtyFlags & 0x51) != 0) {
            MusicItemModel.loadImage(this.icon, imageRequest);
        }
        if ((dirtyFlags & 0x61) != 0) {
            // A ColorDrawable is made only when colour info exists and its colour is non-zero;
            // otherwise null is passed, which also covers an item without a provider.
            BindingAdapters.setBackgroundDrawable(this.icon, colorInfo != null && colorInfo.color != 0 ? new ColorDrawable(colorInfo.color) : null);
        }
        // Only the 0x40 bit attaches the listeners, so they are set on the first pass and again
        // whenever d() runs.
        if ((dirtyFlags & 0x40) != 0) {
            this.root.setOnClickListener(clickListener);
            this.root.setOnLongClickListener(longClickListener);
        }
    }
    // Listener Stub Implementations

    @Override
    public final void a(View view) {
        MusicItemModel item = this.item;
        MusicTrack track = this.track;


        if ((item) != (null)) { if (item.onItemClickListener != null) { item.onItemClickListener.onItemClick(view,track); }}
    }
    @Override
    public final boolean a() {
        MusicItemModel item = this.item;
        return ((item) != (null)) ? (item.onItemLongClickListener != null ? item.onItemLongClickListener.onLongClick() : false) : false;
    }
    @Override
    public final void d() {
        synchronized(this) {
            dirtyFlags = 0x40;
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
