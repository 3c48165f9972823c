package com.mivorio.dev571588.app662278;

import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.databinding.ObservableField;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * An item a list row binds: its image, its colours and what a click or long click on the row
 * does. Its bindings watch it for property changes.
 */
public class MusicItemModel extends BaseObservable {

    public interface ColorInfoProvider {
        ImageColorInfo getColorInfo(int which);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, MusicTrack track);
    }

    public interface OnItemLongClickListener {
        boolean onLongClick();
    }

    /** How to load an item's image: a builder the binding fills in and hands to loadImage. */
    public static final class ImageRequest {

        public static final class Builder {
            final String source;
            /** 1 shows the whole image inside the view (an icon); otherwise it is cropped to fill it. */
            public int mode;
            /** Shown until the image is loaded, and in place of a missing one. */
            public int backgroundColor;
            ColorStateList tint;

            Builder(String source) {
                this.source = source;
            }

            public Builder tint(ColorStateList tint) {
                this.tint = tint;
                return this;
            }
        }
    }

    public ColorInfoProvider colorInfoProvider;
    public int backgroundColor;
    public ObservableField<String> image;
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;

    public ImageRequest.Builder createImageRequest() {
        return new ImageRequest.Builder(image != null ? image.get() : null);
    }

    /** Loads the requested image into view with Glide; a null request clears the view. */
    public static void loadImage(ImageView view, ImageRequest.Builder request) {
        if (request == null) {
            Glide.clear(view);
            view.setImageDrawable(null);
            return;
        }
        ImageViewCompat.setImageTintList(view, request.tint);
        DrawableRequestBuilder<String> load = Glide.with(view.getContext()).load(request.source)
                .placeholder(new ColorDrawable(request.backgroundColor));
        (request.mode == 1 ? load.fitCenter() : load.centerCrop()).into(view);
    }
}
