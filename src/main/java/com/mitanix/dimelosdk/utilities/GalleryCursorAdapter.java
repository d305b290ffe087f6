/*
 * Binds each row of a media cursor to a gallery thumbnail and keeps at most one row selected. On
 * Android Q and later a row's image is addressed by a content Uri built from its _ID column; on
 * earlier releases it is addressed by the file path in its DATA column. A click calls
 * selectAndNotify, which stores the selection and refreshes the affected rows. The rebind of the
 * newly selected row then reports it to the listener through onSelected.
 */
package com.mitanix.dimelosdk.utilities;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.bumptech.glide.Glide;

/*
 * Construct a proper cursor adapter and bind models to holder
 */
public class GalleryCursorAdapter extends CursorRecyclerViewAdapter<GalleryCursorAdapter.ViewHolder> {

    public interface GalleryCursorListener {
        void onSelected(Object pathOrUri);

        /**
         * hasChanged is true when a different row was tapped, and false when the selected row was
         * tapped again to clear it.
         */
        void onUnselected(Object pathOrUri, boolean hasChanged);
    }

    private final GalleryCursorListener mListener;
    /**
     * Adapter position of the selected row, or -1 when none is selected; selectedPathOrUri holds
     * that row's Uri or path.
     */
    private int selectedItem;
    private Object selectedPathOrUri;

    public GalleryCursorAdapter(Cursor cursor, @Nullable GalleryCursorListener listener) {
        super(cursor);
        mListener = listener;
        selectedItem = -1;
        selectedPathOrUri = null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mImageView;
        public final View mImageClickableFrame;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.image);
            mImageClickableFrame = view.findViewById(R.id.image_clickable_frame);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mitanix_row_gallery_linear, parent, false);

        return new ViewHolder(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position, Cursor cursor) {
        String thumbnailPath = null;
        Uri imageUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);

            int id = cursor.getInt(idColumn);

            imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            thumbnailPath = DMXUtils.getPathFromUri(viewHolder.mImageView.getContext(),imageUri);
        } else {
            int thumbnailColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            thumbnailPath = cursor.getString(thumbnailColumn);
        }

        if (mListener != null) {
            // On Q and later the listener receives the Uri; on earlier releases it receives the
            // path.
            final Object pathOrUri = (imageUri != null) ? imageUri : thumbnailPath;
            viewHolder.mImageClickableFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAndNotify(position, pathOrUri);
                }
            });

            // onSelected fires during binding, so it runs again each time the selected row is
            // rebound, not only on the click itself.
            if (selectedItem == position) {
                viewHolder.itemView.setSelected(true);
                mListener.onSelected(pathOrUri);
            } else {
                viewHolder.itemView.setSelected(false);
            }
        }
        viewHolder.mImageView.setContentDescription(getString(viewHolder.mImageView.getContext(), "row_gallery_img", R.string.rc_row_gallery_img));

        if (!Glide.isSetup()) {
            Glide.setup(new com.bumptech.glide.GlideBuilder(viewHolder.mImageView.getContext()));
        }

        Object imageData = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? imageUri : ("file://" + thumbnailPath);
        Glide.with(viewHolder.mImageView.getContext())
                .load(imageData)
                .fitCenter()
                .centerCrop()
                .placeholder(R.drawable.gallery_placeholder)
                .into(viewHolder.mImageView);
    }

    /**
     * A host string named by the bare key takes priority over the bundled id, and a warning asks
     * for the rc_-prefixed name instead.
     */
    private String getString(Context context, String key, int id) {
        String result;
        if (context.getResources().getIdentifier(key, "string", context.getPackageName()) != 0) {
            DimeLog.w(key + " key is deprecated, please use rc_"+ key);
            result = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        } else {
            result = context.getString(id);
        }
        return result;
    }

    /**
     * Example: with row 2 selected, tapping row 5 refreshes row 2, calls onUnselected(path of 2,
     * true), stores 5 and refreshes it so that its rebind calls onSelected. Tapping row 5 again
     * calls onUnselected(path of 5, false) and clears the selection.
     */
    void selectAndNotify(int position, @Nullable Object pathOrUri) {
        if (selectedItem != -1) {
            notifyItemChanged(selectedItem);

            if (selectedPathOrUri != null) {
                mListener.onUnselected(selectedPathOrUri, selectedItem != position);
            }
        }

        if (selectedItem == position) {
            selectedItem = -1;
            selectedPathOrUri = null;
        } else {
            selectedItem = position;
            selectedPathOrUri = pathOrUri;
            notifyItemChanged(selectedItem);
        }
    }

    /**
     * Passing the current position takes the toggle-off branch. With nothing selected, both values
     * are -1, so nothing is refreshed and the listener is not called.
     */
    public void unselectedAllView() {
        selectAndNotify(selectedItem, null);
    }
}
