/*
 * Adapts a Cursor to RecyclerView. The item count is the row count, and both binding and id lookup
 * move the one shared cursor to the position before reading it. The adapter owns its cursor:
 * changeCursor swaps it in, re-reads the id column, notifies, and closes the old cursor, so other
 * code must not use a cursor after it has been replaced.
 */
package com.mitanix.dimelosdk.utilities;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor: one item per row. Subclasses bind a holder with the
 * cursor already moved to the item's row. When the cursor has an "_id" column, its values are used
 * as stable item ids.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String ID_COLUMN = "_id";

    private Cursor mCursor;
    private int mRowIdColumn;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        mCursor = cursor;
        // -1 covers both no cursor and a cursor without an "_id" column. In either case getItemId
        // returns NO_ID.
        mRowIdColumn = cursor != null ? cursor.getColumnIndex(ID_COLUMN) : -1;
        setHasStableIds(mRowIdColumn != -1);
    }

    /**
     * Binds the holder to the row the cursor is positioned on.
     */
    public abstract void onBindViewHolder(VH holder, int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            // A null cursor or a position past the last row is treated as a caller error rather
            // than bound as an empty row.
            throw new IllegalStateException("Cannot move the cursor to position " + position);
        }
        onBindViewHolder(holder, position, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mRowIdColumn != -1 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Replaces the cursor and refreshes the list. The previous cursor is closed, unless it is the
     * same one.
     *
     * @param cursor The new cursor, null for an empty list.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        mRowIdColumn = cursor != null ? cursor.getColumnIndex(ID_COLUMN) : -1;
        notifyDataSetChanged();
        // The old cursor is closed only after mCursor points to the new one, so later binds and id
        // lookups never read the closed cursor.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
