/*
 * Lets the user pick a Google account, back up app data to Google Drive and restore it. onCreate
 * fills two TextControls from saved preferences, builds a Drive-scoped credential and starts an
 * activity with request code 1. onActivityResult saves the chosen account, builds the static
 * driveService and resumes pendingAction (3 runs BackupTask, 4 runs RestoreTask). Request code 2
 * is started from the caught authorization exceptions and replays the same pending action on
 * success. The helpers zip and unzip local files, find or create the Drive folder and backup file,
 * upload, download, and copy the database into place.
 */
package com.talmeria.activity;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupRestore extends SherlockFragmentActivity implements com.android.a.d, SingleChoiceListener {
	private ActionBar actionBar;
	private TextControl accountControl;
	TextControl lastBackupControl;
	
	// Google tracking
	com.google.analytics.tracking.android.p analyticsTracker;
	
	// Google Drive
	com.google.a.a.a.a.a.b.a.a_2 credential;
	
	/**
	 * Absolute path of the external app directory, read once in onCreate.
	 */
	String localBackupPath;
	String accountName;
	String lastBackupDateTime;
	
	/**
	 * Only 3 (backup) and 4 (restore) start a task in onActivityResult; any other value makes a
	 * successful result do nothing further.
	 */
	int pendingAction;
	
	/**
	 * Static, so it outlives this activity instance and is shared with any other instance. It is
	 * built only in onActivityResult after an account is chosen, and ensureDriveFolder reads it
	 * directly instead of taking it as a parameter.
	 */
	static com.google.a.b.a.a_2 driveService;
	/**
	 * Buffer size for the zip reads and writes in zipFile and addFilesToZip.
	 */
	private final int bufferSize = 0x800; //2048
	private final String driveFolderName = "MyFitnessCompanion_Backup";
	private final String backupFileName = "mfc_backup.zip";
	private final String databaseFileName = "myfitnesscompanion.db";
	/**
	 * Empty until ensureDriveFolder succeeds; uploadFile attaches no parent while it is empty.
	 */
	String driveFolderId = "";	    
	
    private OnTextControlClickListener accountSelectListener = new BackupAccountClickListener(this);

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Any failure during setup is reported to analytics, shown as a toast and ends the
    	// activity.
    	try {
        	this.setTheme(R.style.MFC_Theme);
	       	super.onCreate(savedInstanceState);
	        setContentView(R.layout.backup_restore);
	        actionBar = getSherlock().getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.setting_backup);
			actionBar.setIcon(R.drawable.logo_mfc);
			
			analyticsTracker = com.google.analytics.tracking.android.p.a(this);

			localBackupPath = AppUtil.getExternalAppDirectory(this).getAbsolutePath();

			SharedPreferences prefs = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
			accountName = prefs.getString("com.talmeria.google.drive.user", null);
			lastBackupDateTime = prefs.getString("com.talmeria.google.drive.lastbackup.datetime", null);
			
			accountControl = (TextControl) this.findViewById(R.id.backup_restore_google_account_textcontrol);
			accountControl.setHeader(getString(R.string.google_drive_account));
			// With no stored account, a description text is shown in place of a name.
			accountControl.setInput(accountName == null ? getString(R.string.description_drive_account) : accountName);
			accountControl.setClickListener(accountSelectListener);
			
			lastBackupControl = (TextControl) this.findViewById(R.id.backup_restore_last_backup_textcontrol);
			lastBackupControl.setHeader(getString(R.string.last_backup));
			// An empty stored value is treated the same as a missing one.
			lastBackupControl.setInput((lastBackupDateTime == null || lastBackupDateTime.length() == 0 ? getString(R.string.description_last_backup) : lastBackupDateTime));
			
			// Google drive
			Collection<String> SCOPES_ARR = Arrays.asList("https://www.googleapis.com/auth/drive.file");
		    com.google.a.a.e.ao.a(SCOPES_ARR != null && SCOPES_ARR.iterator().hasNext());
		    // The scope list is joined and prefixed with "oauth2: " to form the credential's scope
		    // string.
		    String SCOPE = "oauth2: " + com.google.a.a.e.ad.a().a(SCOPES_ARR);
			credential = new com.google.a.a.a.a.a.b.a.a_2(BackupRestore.this, SCOPE);
			// Request code 1 comes back in onActivityResult, which stores the account and builds
			// driveService; no Drive call can run before that.
			startActivityForResult(credential.a(), 1);
	    } catch (Exception ex) {
	    	// Capture exception in google analytics
			analyticsTracker.a(com.google.analytics.tracking.android.at.a(
					new com.google.analytics.tracking.android.bd(this, null)
					.a("BackupRestore: onCreate " + ex.getMessage(), ex)
					, false).a());

			AppUtil.showToastWithOptions(this, getString(R.string.no_google_play_services), true, true);
			this.finish();
	    }
    }
    
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
	@Override
    public void onResume() {
    	try {
    		super.onResume();
	    	// Records this activity as AppConfig.MAIN_ACTIVITY each time it comes to the front,
	    	// and then starts MFCService.
	    	AppConfig.MAIN_ACTIVITY = BackupRestore.class;
	    	startService(new Intent(this, MFCService.class));
	    } catch (Exception ex) {
	    	// Capture exception in google analytics
			analyticsTracker.a(com.google.analytics.tracking.android.at.a(
					new com.google.analytics.tracking.android.bd(this, null)
					.a("BackupRestore: onResume " + ex.getStackTrace(), ex)
					, false).a());

	    	Log.e("MFC", "BackupRestore: onResume()", ex);
	    }
    }

	/**
	 * Required by SingleChoiceListener; selections are ignored here.
	 */
	@Override
	public void onSelectDialogClick(int option, int result) {
	}
	
	/**
	 * Searches Drive for a non-trashed zip titled mfc_backup.zip, in any folder, and returns the
	 * first match from the first result page, or null. An authorization exception starts its
	 * intent with request code 2 and also yields null; other failures are only logged.
	 */
	final com.google.a.b.a.a.a_2 findBackupFile(com.google.a.b.a.a_2 service) {
		com.google.a.b.a.a.a_2 file = null;
		List<com.google.a.b.a.a.a_2> result = new ArrayList<com.google.a.b.a.a.a_2>();
		com.google.a.b.a.e query = null;
		
		try {
			query = service.h().a().a("mimeType='application/zip' and trashed=false and title='" + backupFileName + "'");

			com.google.a.b.a.a.g bf = query.c();
			result.addAll(bf.d());
			query.b(bf.e());
			
			// The break means only the first result is used, in whatever order the service returns
			// them.
			for (com.google.a.b.a.a.a_2 driveFile : result) {
				if (AppConfig.debug) {Log.d("MFC", "BackupRestore: getFileFromDrive: " + driveFile.g() + "   Id: " + driveFile.e());}
				file = driveFile;
				break;
    		}
		} catch (com.google.a.a.a.a.a.b.a.e ex) {
			startActivityForResult(ex.c(), 2);
		} catch (Exception ex) {
			Log.e("MFC", "BackupRestore: getFileFromDrive: " + ex.getMessage());
	        if (query != null) {
	            query.b(null);
	        }
	    }

		return file;
   }
	
	/**
	 * Builds metadata (title, description, MIME type, optional parent) and file content from
	 * filePath. If findBackupFile returns an existing backup, that file is updated by its id;
	 * otherwise a new file is inserted. Returns the service's file, or null on failure.
	 */
	final com.google.a.b.a.a.a_2 uploadFile(com.google.a.b.a.a_2 service, String taskTitle, String description, String parentId, String mimeType, String filePath) {
	    com.google.a.b.a.a.a_2 body = new com.google.a.b.a.a.a_2();
	    body.c(taskTitle);
	    body.a(description);
	    body.b(mimeType);

	    // Set the parent folder.
	    if (parentId != null && parentId.length() > 0) {
	      body.a(Arrays.asList(new com.google.a.b.a.a.h().a(parentId)));
	    }

	    // File's content.
	    java.io.File fileContent = new java.io.File(filePath);
	    com.google.a.a.b.h mediaContent = new com.google.a.a.b.h(mimeType, fileContent);
	    com.google.a.b.a.a.a_2 file = null;
	    
	    try {
	    	com.google.a.b.a.a.a_2 backupFile = findBackupFile(service);

    		if (backupFile != null) {
	    		file = service.h().a(backupFile.e(), body, mediaContent).c();
    		} else {
    		    file = service.h().a(body, mediaContent).c();
    		}
	    } catch (com.google.a.a.a.a.a.b.a.e ex) {
			startActivityForResult(ex.c(), 2);
			Log.e("MFC", "BackupRestore: UserRecoverableAuthIOException: ", ex);
		} catch (Exception ex) {
			Log.e("MFC", "BackupRestore: uploadFile: " + ex);
		}

	    return file;
	}
	
	/**
	 * Needs a non-empty backupFile.d(); a request built from it is executed and its content stream
	 * is returned open, not closed here. Returns null if d() is missing, if the authorization
	 * intent is started (request code 2), or on an IOException.
	 */
	final InputStream downloadFile(com.google.a.b.a.a_2 service, com.google.a.b.a.a.a_2 backupFile) {
	    InputStream result = null;
	    
    	if (backupFile != null && backupFile.d() != null && backupFile.d().length() > 0) {

        	try {
			    // backup file for recover
				result = service.d().a(
				            new com.google.a.a.b.k(backupFile.d())).o().g();
			} catch (com.google.a.a.a.a.a.b.a.e ex) {
				startActivityForResult(ex.c(), 2);
			} catch (IOException ex) {
				Log.e("MFC", "BackupRestore: downloadFile: " + ex.getMessage());
			}
    	}
        return result;
	}
	
	/**
	 * Writes every byte of inputStream to file in 2048-byte chunks, overwriting it. Only the
	 * output stream is closed here. Errors are logged and not thrown, so the caller cannot tell
	 * that a write stopped partway.
	 */
	static void storeFile(File file, InputStream inputStream) {
		OutputStream outputStream = null;
		
		try {
			outputStream = new FileOutputStream(file);
			byte[] data = new byte[2048];
			int count;
			
			while ((count = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, count);
			}
			outputStream.flush();
		} catch (Exception ex) {
			Log.e("MFC", "BackupRestore: storeFile: " + ex.getMessage());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					// ignore close failure
				}
			}
		}
	}
	
	/**
	 * Recurses through subfolders and adds one entry per regular file; folders get no entries of
	 * their own, so empty folders are left out. Each entry name is the path minus its first
	 * cutLength characters. Example: cutLength 7 for parent /sdcard turns /sdcard/mfc/a.db into
	 * "/mfc/a.db".
	 */
	private void addFilesToZip(ZipOutputStream zipOutputstream, File inputFolder, int cutLength) throws IOException {
		FileInputStream inputStream = null;
		String filePath = "";
		
		for (File file : inputFolder.listFiles()) {
			if (!file.isDirectory()) { // add file to zip
				byte[] data = new byte[bufferSize];
				filePath = file.getPath();
				
				inputStream = new FileInputStream(filePath);
				BufferedInputStream bf = new BufferedInputStream(inputStream, bufferSize);

				ZipEntry ze = new ZipEntry(filePath.substring(cutLength)); //cut

				// putNextEntry closes the previous entry, so each file starts a separate entry.
				zipOutputstream.putNextEntry(ze);
				int count;
				
				while ((count = bf.read(data, 0, bufferSize)) != -1) {
					zipOutputstream.write(data, 0, count);
				}
				
				// Closes each file's input before the next file is opened.
				bf.close();
				
			} else {
				// append sub dir
				addFilesToZip(zipOutputstream, file, cutLength);
			}
		}
	}
	
	/**
	 * Returns 1 when the Drive folder was found or created, 0 when the authorization intent was
	 * started (request code 2), and 2 on any other failure. On success driveFolderId holds the
	 * folder id.
	 */
	final int ensureDriveFolder() {
		int result = 0;
		com.google.a.b.a.e query = null;

		try {
			List<com.google.a.b.a.a.a_2> files = new ArrayList<com.google.a.b.a.a.a_2>();
			
			query = driveService.h().a().a("mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + driveFolderName + "'");
			
			com.google.a.b.a.a.g list = query.c();
			files.addAll(list.d());
			query.b(list.e());

		    // Set as soon as the listing succeeds; if the later create call throws, the catch
		    // blocks change it to 0 or 2.
		    result = 1;

			if (files.size() == 0) {
				com.google.a.b.a.a.a_2 folder = new com.google.a.b.a.a.a_2();
				folder.c(driveFolderName);
				folder.b("application/vnd.google-apps.folder");

				com.google.a.b.a.a.a_2 newFolder = driveService.h().a(folder).c();
				driveFolderId = newFolder.e();
				
				if (AppConfig.debug) {Log.d("MFC", "BackupRestore: checkDriveFolderExist: ParentId: " + driveFolderId);}
				
				files.addAll(list.d());
				query.b(list.e());
			} else {
				// Every match overwrites driveFolderId, so with several folders of that name the
				// last one listed wins.
				for (com.google.a.b.a.a.a_2 driveFile : files) {
    				driveFolderId = driveFile.e();
    				if (AppConfig.debug) {Log.d("MFC", "BackupRestore: checkDriveFolderExist: " + driveFile.g() + "   Id: " + driveFolderId);}
	    		}
			}
		} catch (com.google.a.a.a.a.a.b.a.e ex) {
			result = 0;
			startActivityForResult(ex.c(), 2);
		} catch (Exception ex) {
			result = 2;
			if (query != null) {
				query.b(null);
			}
		}

		return result;
	}
	
	/**
	 * Overwrites destFile. Copy errors are logged and then thrown to the caller as an IOException,
	 * as are errors from opening or closing.
	 */
	static void copyFile(File srcFile, File destFile) throws IOException {
	    FileChannel src = new FileInputStream(srcFile).getChannel();
	    FileChannel dest = new FileOutputStream(destFile).getChannel();
	    
	    try {
	    	// Transfers from position 0 for the source's full size into the destination, which
	    	// FileOutputStream has already truncated.
	    	src.transferTo(0, src.size(), dest);
			
			if (AppConfig.debug) {Log.d("MFC", "BackRestore: copyFile from:" + srcFile.getAbsolutePath() + "  to: " + destFile.getAbsolutePath());}
	    } catch (Exception ex) {
	    	Log.e("MFC", "BackRestore: copyFile:" + ex.getMessage());
	    	throw new IOException(ex.getMessage());
	    } finally {
	    	if(src != null) {
	    		src.close();
	    	}
	    	
	    	if(dest != null)
		    dest.close();	
	    }
	}
	
	/**
	 * Zips a single file as one entry, or a folder recursively. Returns true only if the zip
	 * stream closed without an exception; errors are printed and give false.
	 */
	boolean zipFile(String sourceFilePath, String destinationFilePath) {
		boolean result = false;
		
		File inputFilePath = new File(sourceFilePath);
		FileOutputStream outputStream = null;
		ZipOutputStream zipOutputstream = null;
		
		try {
            outputStream = new FileOutputStream(destinationFilePath);
            zipOutputstream = new ZipOutputStream(new BufferedOutputStream(outputStream));
            
            if (!inputFilePath.isDirectory()) {
            	byte[] data = new byte[bufferSize];
    			FileInputStream inputStream = new FileInputStream(sourceFilePath);
    			BufferedInputStream bf = new BufferedInputStream(inputStream, bufferSize);
    			
    			// Example: "/sdcard/mfc/data.db" gives the entry name "data.db".
    			String[] pathArr = sourceFilePath.split("/");
    			String entryName = pathArr[pathArr.length - 1];
    			zipOutputstream.putNextEntry(new ZipEntry(entryName));
    			
    			int count;
    			while ((count = bf.read(data, 0, bufferSize)) != -1) {
    				zipOutputstream.write(data, 0, count);
    			}
            } else {
            	// Cutting at the parent path length keeps the folder's own name at the start of
            	// each entry name.
            	addFilesToZip(zipOutputstream, inputFilePath, inputFilePath.getParent().length());
            }
            
            // Closing finishes the archive and also closes the file stream; result becomes true
            // only after that.
            zipOutputstream.close();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * If the external app directory holds myfitnesscompanion.db, it is copied over the app's own
	 * database and then deleted. Returns true only in that case; a missing file, missing directory
	 * or failed copy gives false.
	 */
	final boolean restoreDatabase2() {
		boolean result = false;
		
		try {
			File dir = Environment.getDataDirectory();
			// The app's own database file, where the context keeps it (getDatabasePath).
			File currentDB = getDatabasePath(databaseFileName);

			File externalDir = AppUtil.getExternalAppDirectory(this);
			
			if (externalDir != null) {
				File backupDbFile = new File(externalDir, databaseFileName);
				if (backupDbFile.exists()) {
		    		copyFile(backupDbFile, currentDB);
					// Deleting the copy makes a later call find nothing and return false; the
					// delete result is not checked.
					backupDbFile.delete();
					result = true;
				}
			}
		} catch (Exception ex) {
			Log.e("MFC", "BackupRestore: restoreDatabase()", ex);
		}
		
		return result;
	}
	
	/**
	 * zipFile is a name relative to location. Entries are extracted under location, creating
	 * folders as needed. Returns true once at least one file entry has been fully written.
	 */
	static boolean unzip(String zipFile, String location) {
		boolean result = false;
		byte[] data = new byte[0x800]; //2048
		int size;
		
		try {
			// Example: "/sdcard/mfc" becomes "/sdcard/mfc/", so the concatenations below form
			// valid paths.
			if (!location.endsWith("/")) {
				location += "/";
			}
			
			File f = new File(location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}

			ZipInputStream stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(location + zipFile), data.length));
			
			try {
				ZipEntry entry;
 
				while ((entry = stream.getNextEntry()) != null) {
					String path = location + entry.getName();
	                File unzipFile = new File(path);
	                
	                // skip entries that would end up outside the target directory
	                if (!unzipFile.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
	                	// The separator added to the target path keeps a sibling such as
	                	// /sdcard/mfc2/x from passing the prefix test for /sdcard/mfc. Skipped
	                	// entries are not read, and getNextEntry moves past them.
	                	continue;
	                }
	                
					if (entry.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {
						File parentFile = unzipFile.getParentFile();
						if ( parentFile != null && !parentFile.isDirectory()) {
							parentFile.mkdirs();
						}

						// false opens the file for overwriting, not appending.
						FileOutputStream fout = new FileOutputStream(unzipFile, false);
						BufferedOutputStream bufout = new BufferedOutputStream(fout, data.length);
						
						try {
							while ((size = stream.read(data, 0, data.length)) != -1) {
								bufout.write(data, 0, size);
							}
							stream.closeEntry();
							// Once set, result stays true even if a later entry fails, because the
							// outer catch only logs.
							result = true;
						} finally {
							bufout.flush();
							bufout.close();
						}
					}
				}
			} finally {
				stream.close();
			}
		} catch (Exception ex) {
			Log.e("MFC", "BackupRestore: unzip: " + ex.getMessage());
		}
		
		return result;
	}
	
    /**
     * Shows a warning dialog that cannot be cancelled; Yes goes to RestoreConfirmClickListener and
     * Cancel to a listener that does nothing.
     */
    public void onRestore(View view) {
		AlertDialog ad = new AlertDialog.Builder(BackupRestore.this).create();
		ad.setIcon(R.drawable.dialog_warning);
		ad.setCancelable(false);
		ad.setMessage(BackupRestore.this.getString(R.string.restore_description));
		ad.setTitle(BackupRestore.this.getString(R.string.warning));
		ad.setButton(Dialog.BUTTON_POSITIVE, BackupRestore.this.getString(R.string.yes), new RestoreConfirmClickListener(this));
		ad.setButton(Dialog.BUTTON_NEGATIVE, BackupRestore.this.getString(R.string.cancel), new BackupNoOpDialogListener(this));
		ad.show();
    }
    
    /**
     * Backup needs an account, either loaded from preferences or chosen in the picker. When
     * online, it runs BackupTask directly.
     */
    public void onBackup(View view) {
		if (accountName == null) {
	        AppUtil.showToastWithOptions(this, getString(R.string.select_account), false, true);
			return;
		}

		if (AppUtil.isConnectedToInternet(this)) {
			new BackupTask(this).execute();
		} else {
			// Offline, the no_connection message is handed to com.android.a.a_2.a along with this
			// activity.
			com.android.a.a_2.a(this, getString(R.string.no_connection), BackupRestore.this, com.android.a.a_2.b);
		}
    }

	/**
	 * Request code 1 returns from the account picker started in onCreate. Request code 2 returns
	 * from the authorization intents started by the Drive helpers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					// The account name is read from the AccountManager.KEY_ACCOUNT_NAME extra; a
					// null name leaves everything unchanged.
					accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						SharedPreferences.Editor editor = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit();
						editor.putString("com.talmeria.google.drive.user", accountName);
						// commit writes the preference synchronously, so it is stored before the
						// service is built.
						editor.commit();
						
						accountControl.setInput(accountName);

						// The chosen name is passed to the credential before the service is built
						// from that credential.
						credential.a(accountName);
						
						// Picks one of two transport classes depending on whether the API level is
						// below 9.
						driveService = new com.google.a.b.a.b((Build.VERSION.SDK_INT < 9) ? new com.google.a.a.b.a.c() : new com.google.a.a.b.b.c(), new com.google.a.a.c.a.a_2(), credential).a();

						switch (pendingAction) {
						case 3: // backup
							new BackupTask(this).execute();
							break;
						case 4: // restore
							new RestoreTask(this).execute();
							break;
						}
					}
				}
			}
			break;
			
		case 2:
			if (resultCode == RESULT_OK) {
				switch (pendingAction) {
				case 3: // backup
					new BackupTask(this).execute();
					break;
				case 4: // restore
					new RestoreTask(this).execute();
					break;
				}
			} else {
				// Any result other than OK restarts the account picker under request code 1.
				startActivityForResult(credential.a(), 1);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean b = super.onCreateOptionsMenu(menu);
		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home arrow closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUndo(Parcelable parcelable) {
		// Starts InternetCheckTask whenever onUndo is called.
		new InternetCheckTask(this).execute();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{ 
		// Re-applies the app locale after a configuration change.
		super.onConfigurationChanged(newConfig); AppUtil.updateLocale2(this);
	}  
	
}
