package com.mitanix.dimelosdk.utilities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.mitanix.dimelosdk.main.MitanixPermission;

/**
 * Loads device images, newest first, through the fragment's LoaderManager and exposes them as a
 * GalleryCursorAdapter.
 */
public class GalleryLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface OnLoadFinishedListener {
        void onLoadFinished(@NonNull CursorRecyclerViewAdapter cursorAdapter);
    }

    private final static int GALLERY_ID_START = 246;
    /**
     * The resulting id, 247, must not clash with other loader ids in the same fragment's
     * LoaderManager.
     */
    private final static int GALLERY_LOADER_ID = GALLERY_ID_START + 1;
    private final Fragment mFragment;
    private final OnLoadFinishedListener mOnLoadFinishedListener;
    private CursorRecyclerViewAdapter mCursorAdapter;
    private GalleryCursorAdapter.GalleryCursorListener mGalleryCursorListener;

    public GalleryLoader(Fragment fragment, @NonNull OnLoadFinishedListener loadFinishedListener) {
        mFragment = fragment;
        mOnLoadFinishedListener = loadFinishedListener;

        // Loading starts at construction only if askPermission returns true; otherwise nothing
        // loads until restartLoader is called.
        initLoaderTakingCareOfPermissions();
    }

    private void initLoader() {
        LoaderManager loaderManager = mFragment.getLoaderManager();
        Loader<?> restartedLoader = loaderManager.getLoader(GALLERY_LOADER_ID);
        // An active loader is restarted to force a fresh query, because initLoader would reuse its
        // cached cursor.
        if (restartedLoader != null && !restartedLoader.isReset()) {
            loaderManager.restartLoader(GALLERY_LOADER_ID, null, this);
        } else {
            loaderManager.initLoader(GALLERY_LOADER_ID, null, this);
        }
    }

    private void initLoaderTakingCareOfPermissions() {
        if (MitanixPermission.askPermission(mFragment, MitanixPermission.Permission.WRITE_EXTERNAL_STORAGE)) {
            initLoader();
        }
    }

    public void restartLoader() {
        initLoaderTakingCareOfPermissions();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        if (loaderId == GALLERY_LOADER_ID) {
            return createCursorLoader();
        }
        return null;
    }

    private Loader<Cursor> createCursorLoader() {
        final String[] projection;
        projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA};

        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        Uri queryUri = MediaStore.Files.getContentUri("external");
        // No loader is created until the fragment has a view, since its context comes from that
        // view.
        if (mFragment.getView() == null || mFragment.getView().getContext() == null) {
            return null;
        }

        return new CursorLoader(
                mFragment.getView().getContext(),
                queryUri,
                projection,
                selection,
                null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    public void setOnClickListener(GalleryCursorAdapter.GalleryCursorListener onGalleryClickRunnable) {
        mGalleryCursorListener = onGalleryClickRunnable;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is created once and reused across reloads, keeping its selection. The
        // listener is captured here, so setOnClickListener must be called before the first load
        // finishes.
        if (mCursorAdapter == null) {
            mCursorAdapter =  new GalleryCursorAdapter(cursor, mGalleryCursorListener);
        }

        // The listener receives the adapter before the new cursor is swapped in.
        mOnLoadFinishedListener.onLoadFinished(mCursorAdapter);
        mCursorAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This expects onLoadFinished to have already created the adapter.
        mCursorAdapter.changeCursor(null);
    }

    public void unselectedAllView() {
        if (mCursorAdapter instanceof GalleryCursorAdapter) {
            ((GalleryCursorAdapter) mCursorAdapter).unselectedAllView();
        }
    }
}
