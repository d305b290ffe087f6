/*
 * Queries the device's external media store for images, newest first, through a LoaderManager
 * owned by the given fragment. The resulting cursor feeds one shared GalleryCursorAdapter. The
 * constructor and restartLoader first ask for the read permission for the running API level, and
 * they start the loader only when MitanixPermission.askPermission returns true. Each finished load
 * hands the adapter to the OnLoadFinishedListener and then swaps in the new cursor; a loader reset
 * empties it.
 */
package com.mitanix.dimelosdk.utilities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.mitanix.dimelosdk.main.MitanixPermission;

public class GalleryLoader implements LoaderManager.LoaderCallbacks<Cursor> {

	public interface OnLoadFinishedListener {
		void onLoadFinished(@NonNull CursorRecyclerViewAdapter adapter);
	}


	private static final int GALLERY_LOADER_ID = 247;
	private static final int GALLERY_ID_START = GALLERY_LOADER_ID - 1;

	private final OnLoadFinishedListener mOnLoadFinishedListener;
	private final Fragment mFragment;
	private CursorRecyclerViewAdapter mCursorAdapter;
	private GalleryCursorAdapter.GalleryCursorListener mGalleryCursorListener;

	public GalleryLoader(Fragment fragment, @NonNull OnLoadFinishedListener onLoadFinishedListener) {
		mFragment = fragment;
		mOnLoadFinishedListener = onLoadFinishedListener;
		initLoaderTakingCareOfPermissions();
	}

	/**
	 * An existing loader that has not been reset is restarted so a fresh query runs. Otherwise
	 * initLoader creates the loader.
	 */
	private void initLoader() {
		final LoaderManager loaderManager = mFragment.getLoaderManager();
		final Loader<?> loader = loaderManager.getLoader(GALLERY_LOADER_ID);
		if (loader != null && !loader.isReset()) {
			loaderManager.restartLoader(GALLERY_LOADER_ID, null, this);
		} else {
			loaderManager.initLoader(GALLERY_LOADER_ID, null, this);
		}
	}

	private void initLoaderTakingCareOfPermissions() {
		// Uses READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, and READ_EXTERNAL_STORAGE below that.
		final MitanixPermission.Permission permission =
				Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ?
						MitanixPermission.Permission.READ_EXTERNAL_STORAGE :
						MitanixPermission.Permission.READ_MEDIA_IMAGES;

		if (MitanixPermission.askPermission(mFragment, permission)) {
			initLoader();
		}
	}

	public void restartLoader() {
		initLoaderTakingCareOfPermissions();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null for other ids, and also when the fragment has no view, since the loader
		// needs the view's context.
		if (id != GALLERY_LOADER_ID) return null;
		return createCursorLoader();
	}

	private Loader<Cursor> createCursorLoader() {
		String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};

		//Limit to images only
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		Uri queryUri = MediaStore.Files.getContentUri("external");

		if (mFragment.getView() == null || mFragment.getView().getContext() == null) return null;

		// Order is useful to show the most recent photo
		return new CursorLoader(mFragment.getView().getContext(), queryUri, projection, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
	}

	public void setOnClickListener(GalleryCursorAdapter.GalleryCursorListener galleryCursorListener) {
		mGalleryCursorListener = galleryCursorListener;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Created once, with the first cursor and whatever listener is set at that moment. A
		// listener passed to setOnClickListener later does not reach this adapter.
		if (mCursorAdapter == null) {
			mCursorAdapter = new GalleryCursorAdapter(cursor, mGalleryCursorListener);
		}
		// The listener receives the adapter before the new cursor is swapped in.
		mOnLoadFinishedListener.onLoadFinished(mCursorAdapter);
		mCursorAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's hold on the cursor that the loader is about to close.
		mCursorAdapter.changeCursor(null);
	}

	public void unselectedAllView() {
		// No effect before the first load, while the adapter is still null.
		if (mCursorAdapter instanceof GalleryCursorAdapter) {
			((GalleryCursorAdapter) mCursorAdapter).unselectedAllView();
		}
	}

}
