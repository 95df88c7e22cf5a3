/*
 * Lets the user browse external storage and pick one file whose name contains a filter string
 * supplied by the caller. onCreate reads the filter from the launching intent, starts at the
 * external storage directory and calls loadDirectory, which builds a new FileListAdapter of
 * FileEntry rows. onListItemClick either reloads with the tapped folder or returns the tapped
 * file's path to the caller and finishes. currentDirectory and directoryList always describe what
 * is on screen, and onListItemClick relies on directoryList having been set by an earlier
 * loadDirectory call.
 */
package com.talmeria.activity.filechooser;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity to choose a file
 *
 */
public class FileChooser extends SherlockListActivity {
	
	/**
	 * Directory currently listed; it is replaced on every folder or parent-row tap.
	 */
	private File currentDirectory;
	private FileListAdapter directoryList;
	
	/**
	 * Substring that a plain file's name must contain to be listed, read from the intent extra in
	 * onCreate; folders are listed whatever their name.
	 */
	private String fileFilter;
	private ActionBar actionBar;

	/**
	 * Loads specified directory into array adapter
	 * 
	 * @param directory
	 */
	private void loadDirectory(File directory) {
		File[] files = directory.listFiles();
		String theName = getString(R.string.current_directory) + " " + directory.getName();

		String typeFolder = getString(R.string.folder);
		String typeFile = getString(R.string.file);
		this.setTitle(theName);

		// Folders and files are gathered separately so that each group is sorted on its own and
		// folders always come before files.
		List<FileEntry> folders = new ArrayList<FileEntry>();
		List<FileEntry> theFiles = new ArrayList<FileEntry>();
		try {
			for (File file : files) {

				if (file.isDirectory()) {
					FileEntry fileItem = new FileEntry(file.getName(), typeFolder, file.getAbsolutePath());
					folders.add(fileItem);
				} else {
					String name = file.getName();

					// Matching is a substring test anywhere in the name, not a suffix test: with
					// filter ".csv", both "log.csv" and "log.csv.old" are listed and "log.txt" is
					// not.
					if (name.contains(fileFilter)) {
						FileEntry fileItem = new FileEntry(file.getName(), typeFile, file.getAbsolutePath());
						theFiles.add(fileItem);
					}
				}

			}
		} catch (Exception ex) {
		}

		// FileEntry compares names ignoring case, so "b.csv" sorts before "C.csv".
		Collections.sort(folders);
		Collections.sort(theFiles);
		folders.addAll(theFiles);
		// the file system root has no parent to go up to
		if (!directory.getName().equalsIgnoreCase("sdcard") && directory.getParent() != null) {
			// The ".." row goes to index 0 and carries the parent_directory string as its type,
			// which onListItemClick treats like a folder.
			folders.add(0, new FileEntry("..", getString(R.string.parent_directory), directory.getParent()));
		}

		// A fresh adapter is built for each directory rather than updating the old one.
		directoryList = new FileListAdapter(this, folders);

		// set the selected directory-list adapter to the ListView
		setListAdapter(directoryList);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppUtil.updateLocale2(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set the theme
		this.setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);

		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_title_fileChooser);

		Intent thisIntent = getIntent();
		Bundle extras = thisIntent.getExtras();
		fileFilter = extras.getString("com.talmeria.action.importdata.filter");

		// java.io.File drops the doubled trailing separator when it normalizes the path, so
		// directory.getName() returns the last path component. loadDirectory compares that name
		// with "sdcard" to decide whether to offer a parent row.
		String sdCard = Environment.getExternalStorageDirectory() + "//";

		currentDirectory = new File(sdCard);

		loadDirectory(currentDirectory);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// get the clicked-item and check if it is a folder
		final FileEntry directoryEntry = directoryList.getItemAt(position);
		// Folder rows are recognized by comparing the row's type with the same localized strings
		// that loadDirectory stored, so both places must use the same resources.
		if (directoryEntry.getType().equalsIgnoreCase(getString(R.string.folder)) || 
			directoryEntry.getType().equalsIgnoreCase(getString(R.string.parent_directory))) {
			// a folder has been clicked
			currentDirectory = new File(directoryEntry.getPath());
			loadDirectory(currentDirectory);
		} else {
			// file has been clicked
			
			Bundle b = new Bundle();
			// The caller reads the chosen absolute path from this extra, delivered with result
			// code 5.
			b.putString("com.talmeria.action.importdata.file", directoryEntry.getPath());

			Intent mIntent = new Intent();
			mIntent.putExtras(b);
			setResult(5, mIntent);
			finish();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Each time the activity comes to the foreground it records itself in
		// AppConfig.MAIN_ACTIVITY, then starts MFCService.
		AppConfig.MAIN_ACTIVITY = FileChooser.class;
	
		Intent intent = new Intent(this,MFCService.class);
		startService(intent);
	}

}
