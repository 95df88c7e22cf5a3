/*
 * Imports blood pressure, weight, cardio and custom readings from a CSV file into the DataStore
 * for the current person. onCreate picks the monitor list from the server type extra (5 or 8), and
 * the user then chooses a monitor and a file through FileChooser. onImport counts the file's
 * lines, opens a progress dialog and starts ImportCsvThread. importFile reads the file line by
 * line and hands each line to a parser for the chosen mode, using the shared counters and the
 * headerFound flag. Every parser reports progress through reportProgress, which posts a message to
 * progressHandler instead of touching the dialog directly.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.activity.filechooser.FileChooser;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Also serves as the SingleChoiceListener for the monitor picker, so onSelectDialogClick receives
 * the chosen row index.
 */
public class ImportCSV extends SherlockFragmentActivity implements SingleChoiceListener {
	/**
	 * These are constant expressions, so they can be used as case labels in importFile; they are
	 * the values stored in monitorTypes and selectedMonitor.
	 */
	private final int modeBloodPressure = 0;
	private final int modeWeight = 1;
	private final int modeBpWatchBloodPressure = 2;
	private final int modeCardio = 3;
	private final int modeBpWatchWeight = 4;
	
	/**
	 * Read once in onCreate; 5 gives the semicolon-delimited blood pressure and weight modes, and
	 * 8 gives the three comma-delimited modes.
	 */
	private int serverType;
	private ActionBar actionBar;	
	/**
	 * Set only from a weight header that has a BMI column: 0 when the second column mentions kg,
	 * otherwise 1; with no such header it keeps its default of 0.
	 */
	int weightUnit;
	DataStore database;
	FragmentManager fragmentManager;
	private Menu menu;
	private TextControl titleControl;
	private TextControl monitorControl;
	private TextControl filenameControl;
	TextControl statusControl;
	private Button importButton;
	
	/**
	 * Once true, every later line of the run is ignored, because each parser only acts while it is
	 * false; onImport resets it before each run.
	 */
	boolean headerFound;
	/**
	 * Loaded once per run in importFile, and the comma-delimited parsers compare each new
	 * date-time against it to skip duplicates.
	 */
	List<Reading> existingMeasurements;
	private ImportCsvThread importThread;	
	
	/**
	 * Holds a mode constant, or -1 until the user picks a monitor, which onImport treats as no
	 * selection.
	 */
	int selectedMonitor;
	String filePath;
	
	/**
	 * Parallel to monitorTypes: the picker shows monitorNames[i] and stores monitorTypes[i], so
	 * both arrays must keep the same order.
	 */
	String[] monitorNames;
	private int[] monitorTypes;
	
	/**
	 * Reset at the start of importFile and updated per data line; processedCount also drives the
	 * progress position.
	 */
	int addedCount;
	int skippedCount;
	int processedCount;
	/**
	 * Line count minus one for the header, used as the progress maximum and as the line limit for
	 * licensed users.
	 */
	int totalLines;
	
	ProgressDialog progressDialog;

	/**
	 * Returns null when the text does not match the pattern that AppUtil.findPatternValue picks
	 * for it, and callers count that line as skipped.
	 */
	@SuppressLint("SimpleDateFormat")
	private static Calendar parseDate(String dateTimeString) {
		String pattern = AppUtil.findPatternValue(dateTimeString);		
		Calendar cal = Calendar.getInstance();
		try {
			SimpleDateFormat df = new SimpleDateFormat(pattern);
			// Lenient parsing lets out-of-range fields roll over instead of failing, so a minute
			// of 61, for example, moves into the next hour.
			df.setLenient(true);
			cal.setTime(df.parse(dateTimeString));
		} catch (ParseException e) {
			Log.e("MFC", "DataImport: createDate: ParseException: " + dateTimeString);
			// Only ParseException becomes null; any other exception from building the format
			// reaches the caller's per-line catch.
			cal = null;
		}		
		
		return cal;
	}

	/**
	 * Returns 0 for a missing file; if a read fails partway, the lines counted so far are
	 * returned.
	 */
	private static int countLines(String filePath) {
		int lines = 0;
		
		try {
			File file = new File(filePath);
			
			if (file.exists()) {
				FileReader fileReader;
				fileReader = new FileReader(file);				
				LineNumberReader reader = new LineNumberReader(fileReader);
				while (reader.readLine() != null) {
					lines++;
				}
				
				reader.close();
			}
		} catch (IOException e) {
			Log.e("MFC", "ImportCSV: " + e.getMessage());
		}	
		
		return lines;
	}

	/**
	 * Picks the parser for monitorType and feeds it every line read; the parsers share the
	 * counters, headerFound and existingMeasurements with this method.
	 */
	void importFile(String filePath, int monitorType) {
		BufferedReader reader;
		String line;
		String[] lineData;
		Reading newMeasurement;
		int maxLines;
		int lineCount;
		
		try {
			/*
			 * Load the existing measurements to filter out duplicates
			 */
			
			switch (monitorType) {
				case modeBloodPressure:
				case modeBpWatchBloodPressure:
					existingMeasurements = database.getReadingsForMonitor(DataStore.getPersonId(), 1);
					break;
				case modeWeight:
				case modeBpWatchWeight:
					existingMeasurements = database.getReadingsForMonitor(DataStore.getPersonId(), 0);
					break;
				case modeCardio:
					existingMeasurements = database.getReadingsForMonitor(DataStore.getPersonId(), 4);
					break;
				// Mode 100 loads readings of monitor 19, the id that importCustom gives its
				// readings, so the duplicate check compares like with like.
				case 100:
					existingMeasurements = database.getReadingsForMonitor(DataStore.getPersonId(), 19);
					break;
			}
			
			// Counters start from zero for each run so the progress and totals reflect only this
			// file.
			addedCount = 0;
			skippedCount = 0;
			processedCount = 0;
			
			reader = new BufferedReader(new FileReader(filePath));
			
			//without the full version only the first lines are imported
			maxLines = !AppConfig.freeLicense ? totalLines : 25;
			lineCount = 0;
			
			// Both checks are needed: readLine returns null at end of file, and lineCount enforces
			// the licence limit.
			while ((line = reader.readLine()) != null && lineCount <= maxLines) {
				switch (monitorType) {
					case modeBloodPressure:
						// This format is semicolon-delimited, with columns
						// date;systolic;diastolic;optional pulse;optional note.
						lineData = line.split(";");
						
						// An empty split or a header that has already set headerFound makes the
						// line do nothing, though lineCount still grows.
						if (lineData.length != 0 && !headerFound) {
							// A line with more than 3 fields whose first field is letters only is
							// treated as the header and never stored.
							if (lineData.length > 3 && lineData[0].matches("^[a-zA-Z]+$")) {
								/*
								 * Header line, ignore the rest of the file if there is no systolic column
								 */
								
								if (!lineData[1].toLowerCase().contains("sys")) {
									// A header without a systolic column ends the import of data,
									// because every following line fails the headerFound check.
									headerFound = true;
									reportProgress(0);
								}
								// This break leaves the inner switch, not the while loop, so
								// lineCount++ still runs for the header line.
								break;
							}
							
							// Lines with fewer than 3 fields are dropped without being counted as
							// processed or skipped.
							if (lineData.length >= 3) {
								try {
									newMeasurement = new Reading();
									newMeasurement.setMonitorId(1);
									newMeasurement.setPersonId(DataStore.getPersonId());
									// Decimal commas become dots, for example "120,5" becomes
									// "120.5".
									newMeasurement.setReading3(lineData[1].replace(",", "."));
									newMeasurement.setReading4(lineData[2].replace(",", "."));
									if (lineData.length >= 4) {
										newMeasurement.setReading2(lineData[3].replace(",", "."));
									}
									newMeasurement.setAnswer2(getString(R.string.measurement_is_imported));
									newMeasurement.setUnit1(0);
									newMeasurement.setUnit1(0);
									
									if (lineData.length >= 5) {
										newMeasurement.setNote(lineData[4]);
									}
									
									
									// Readings with a date that cannot be parsed are counted as
									// skipped and never saved.
									Calendar date = parseDate(lineData[0].trim());
									if (date != null) {
										newMeasurement.setDateTime(date);
										
										// Here the save result alone decides between added and
										// skipped; this mode does not scan existingMeasurements.
										if (database.putReadingAndSave(newMeasurement)) {
											addedCount++;
										}
										else {
											skippedCount++;
										}
									}
									else {
										skippedCount++;
									}
									
									processedCount++;
									
									//update progress
									reportProgress(processedCount);
								}
								catch (Exception e) {
									// A line that throws is only logged, so it appears in none of
									// the three counters.
									Log.e("MFC", "createIBodyBloodPressure: " + e);
								}
							}
						}
						break;
					case modeWeight:
						lineData = line.split(";");
						
						if (lineData.length != 0 && !headerFound) {
							if (lineData.length > 3 && lineData[0].matches("^[a-zA-Z]+$")) {
								/*
								 * Header line, read the weight unit or ignore the rest of the file if there is no BMI column
								 */
								
								if (lineData[2].toLowerCase().contains("bmi")) {
									// A header with a BMI column only sets the unit and keeps
									// headerFound false, so the following data lines are imported.
									if (lineData[1].toLowerCase().contains("kg")) {
										weightUnit = 0;
										break;
									}
									weightUnit = 1;
									break;
								}
								
								// A header without a BMI column stops the import of all later
								// lines.
								headerFound = true;
								reportProgress(0);
								break;
							}
							
							if (lineData.length >= 3) {
								try {
									newMeasurement = new Reading();
									newMeasurement.setMonitorId(0);
									newMeasurement.setPersonId(DataStore.getPersonId());
									newMeasurement.setReading1(lineData[1].replace(",", "."));
									// Uses the unit from the header, or 0 if no BMI header was
									// seen before this line.
									newMeasurement.setUnit1(weightUnit);
									newMeasurement.setAnswer2(getString(R.string.measurement_is_imported));
									newMeasurement.setReading2(lineData[2].replace(",", "."));
									newMeasurement.setUnit2(3);
									
									// The note is taken only when a fifth column exists; column 3
									// is not read in this mode.
									if (lineData.length >= 5) {
										newMeasurement.setNote(lineData[4]);
									}
									
									
									Calendar date = parseDate(lineData[0].trim());
									if (date != null) {
										newMeasurement.setDateTime(date);
										
										if (database.putReadingAndSave(newMeasurement)) {
											addedCount++;
										}
										else {
											skippedCount++;
										}
									}
									else {
										skippedCount++;
									}
									
									processedCount++;
									
									//update progress
									reportProgress(processedCount);
								}
								catch (Exception e) {
									Log.e("MFC", "createIBodyWeight Exception :" + e);
								}
							}
						}
						break;
					case modeBpWatchBloodPressure:
						// The remaining modes are comma-delimited and have their own header checks
						// in their parser methods.
						importBpWatchBloodPressure(line.split(","));
						break;
					case modeCardio:
						importBpWatchCardio(line.split(","));
						break;
					case modeBpWatchWeight:
						importBpWatchWeight(line.split(","));
						break;
					case 100:
						// Mode 100 is not offered by either monitor list in onCreate, so it runs
						// only when selectedMonitor is set to 100 by other code.
						importCustom(line.split(","));
						break;
				}
				
				lineCount++;
			}
			
			// Moves the bar to its maximum even when the licence limit or a header stopped the
			// import early.
			reportProgress(totalLines);
		}
		catch (Exception e) {
			// An exception here, such as failing to open the file or load readings, ends the run
			// at whatever line it reached.
			Log.e("MFC", "DataImport: " + e.getMessage());
		}
	}

	/**
	 * Expects at least 8 comma-separated fields: systolic, diastolic, pulse, date-time in column 3
	 * and a quoted note in column 6.
	 */
	private void importBpWatchBloodPressure(String[] lineData) {
		Reading newMeasurement;
		boolean duplicate;
		
		if (lineData.length != 0) {
			/*
			 * Check if this is the header or data lines
			 */
			
			if (!headerFound) {
				if (lineData.length >= 8) {
					// A first column containing "Systolic" marks the header, which only resets the
					// progress bar to 0.
					if (lineData[0].contains("Systolic")) {
						/*
						 * Header found
						 */
						
						headerFound = false;
						
						//update progress
						reportProgress(0);
					}
					else if (lineData.length >= 8) {
						/*
						 * Valid data line
						 */
						
						try {
							newMeasurement = new Reading();
							newMeasurement.setMonitorId(1);
							newMeasurement.setPersonId(DataStore.getPersonId());
							newMeasurement.setAnswer1(getString(R.string.server_bp_watch));
							newMeasurement.setAnswer2(getString(R.string.measurement_is_imported));
							
							// Values are rounded to one decimal and then converted from unit 0
							// into the unit that monitor 1 is set to use.
							double systolic = AppUtil.formatRounded(lineData[0].replace(",", "."), 1);
							double diastolic = AppUtil.formatRounded(lineData[1].replace(",", "."), 1);
							// getMonitor2(1) must return a monitor here; if it throws, the catch
							// below drops the line without counting it.
							int units = database.getMonitor2(1).getUnit1();
							systolic = AppUtil.convertPressure(0, units, systolic);
							diastolic = AppUtil.convertPressure(0, units, diastolic);
							
							newMeasurement.setReading3(AppUtil.formatOneDecimal(systolic));
							newMeasurement.setReading4(AppUtil.formatOneDecimal(diastolic));
							newMeasurement.setReading2(lineData[2].replace(",", "."));
							newMeasurement.setUnit1(units);
							newMeasurement.setUnit1(units);
							newMeasurement.setUnit1(units);
							// Quotes are removed from the note text before it is stored.
							newMeasurement.setNote(lineData[6].replace("\"", ""));
							
							// The date is read from the fourth column, index 3, and trimmed before
							// parsing.
							Calendar date = parseDate(lineData[3].trim());
							if (date != null) {							
								newMeasurement.setDateTime(date);
								
								duplicate = false;
								// A reading whose date-time matches an existing one to the second
								// counts as a duplicate and is not saved.
								for (Reading item: existingMeasurements) {
									if (AppUtil.isSameDateTimeWithSeconds(item.getDateTime(), newMeasurement.getDateTime(), true)) {
										duplicate = true;
										break;
									}
								}
								if (!duplicate) {
									if (AppConfig.debug)
										Log.d("MFC", "BP Watch New: " + newMeasurement.getReading3() + "/" + newMeasurement.getReading4());
									addedCount++;
									// addedCount is increased before the save, and the save's
									// return value is not checked.
									database.putReadingAndSave(newMeasurement);
								}
								else {
									if (AppConfig.debug)
										Log.d("MFC", "BP Watch Duplicate: " + newMeasurement.getReading3() + "/" + newMeasurement.getReading4());
									skippedCount++;
								}
							}
							else {
								skippedCount++;
							}
							
							processedCount++;
							
							//update progress
							reportProgress(processedCount);
						}
						catch (Exception e) {
							Log.e("MFC", "createBPWatchBloodPressure: " + e);
						}
					}				
				}
			}
		}
	}

	/**
	 * Same column layout as the blood pressure parser; only the pulse in column 2, the date and
	 * the note are kept, under monitor 4.
	 */
	private void importBpWatchCardio(String[] lineData) {
		Reading newMeasurement;
		boolean duplicate;
		
		if (lineData.length != 0) {
			/*
			 * Check if this is the header or data lines
			 */
			
			if (!headerFound) {
				if (lineData.length >= 8) {
					// A header is recognised by "Pulse" in the third column.
					if (lineData[2].contains("Pulse")) {
						/*
						 * Header found
						 */
						
						headerFound = false;
						
						//update progress
						reportProgress(0);
					}
					else if (lineData.length >= 8) {
						/*
						 * Valid data line
						 */
						try {
							newMeasurement = new Reading();
							newMeasurement.setMonitorId(4);
							newMeasurement.setPersonId(DataStore.getPersonId());
							newMeasurement.setAnswer1(getString(R.string.server_bp_watch));
							newMeasurement.setAnswer2(getString(R.string.measurement_is_imported));		
							// The pulse text is stored with decimal commas changed to dots, and no
							// unit conversion is applied.
							newMeasurement.setReading2(lineData[2].replace(",", "."));
							newMeasurement.setNote(lineData[6].replace("\"", ""));
							
							Calendar date = parseDate(lineData[3].trim());
							if (date != null) {								
								newMeasurement.setDateTime(date);
								
								duplicate = false;
								for (Reading item: existingMeasurements) {
									if (AppUtil.isSameDateTimeWithSeconds(item.getDateTime(), newMeasurement.getDateTime(), true)) {
										duplicate = true;
										break;
									}
								}
								if (!duplicate) {
									if (AppConfig.debug)
										Log.d("MFC", "BP Watch New: " + newMeasurement.getReading2());
									addedCount++;
									database.putReadingAndSave(newMeasurement);
								}
								else {
									if (AppConfig.debug)
										Log.d("MFC", "BP Watch Duplicate: " + newMeasurement.getReading2());
									skippedCount++;
								}
							}
							else {
								skippedCount++;
							}
							
							processedCount++;
							
							//update progress
							reportProgress(processedCount);
						}
						catch (Exception e) {
							Log.e("MFC", "createBPWatchCardio: " + e);
						}
					}				
				}
			}
		}
	}

	/**
	 * Reads the weight in pounds from column 7 and converts it into the unit set for monitor 0.
	 */
	final void importBpWatchWeight(String[] lineData) {
		Reading newMeasurement;
		boolean duplicate;
		
		if (lineData.length != 0) {
			/*
			 * Check if this is the header or data lines
			 */
			
			if (!headerFound) {
				if (lineData.length >= 8) {
					// A header is recognised by "Weight" in the eighth column.
					if (lineData[7].contains("Weight")) {
						/*
						 * Header found
						 */
						
						headerFound = false;
						
						//update progress
						reportProgress(0);
					}
					else if (lineData.length >= 8) {
						/*
						 * Valid data line
						 */
						try {
							newMeasurement = new Reading();
							newMeasurement.setMonitorId(0);
							newMeasurement.setPersonId(DataStore.getPersonId());
							newMeasurement.setAnswer1(getString(R.string.server_bp_watch));
							newMeasurement.setAnswer2(getString(R.string.measurement_is_imported));
							
							int toUnits = database.getMonitor2(0).getUnit1();			
							// A weight of zero or less means the row has no weight, so it is
							// counted as skipped and processed, and the method returns before
							// building a date.
							double lbs = AppUtil.formatRounded(lineData[7].replace(",", "."), 1);
							/*
							 * Check for empty weight
							 */
							
							if (lbs <= 0) {
								skippedCount++;
								processedCount++;
								reportProgress(processedCount);
								return;
							}
							
							// Converts from unit 1 into the monitor's unit and stores one decimal.
							double weight = AppUtil.convertWeight(1, toUnits, lbs);							
							newMeasurement.setReading1(AppUtil.formatOneDecimal(weight));
							newMeasurement.setUnit1(toUnits);
							newMeasurement.setNote(lineData[6].replace("\"", ""));
							
							Calendar date = parseDate(lineData[3].trim());
							if (date != null) {								
								newMeasurement.setDateTime(date);	
								/*
								 * Filter out any duplicate measurements
								 */
								
								duplicate = false;
								for (Reading item: existingMeasurements) {
									if (AppUtil.isSameDateTimeWithSeconds(item.getDateTime(), newMeasurement.getDateTime(), true)) {
										duplicate = true;
										break;
									}
								}
								if (!duplicate) {
									if (AppConfig.debug)
										Log.d("MFC", "BP Watch New: " + newMeasurement.getReading1());
									addedCount++;
									database.putReadingAndSave(newMeasurement);
								}
								else {
									if (AppConfig.debug)
										Log.d("MFC", "BP Watch Duplicate: " + newMeasurement.getReading1());
									skippedCount++;
								}
							}
							else {
								skippedCount++;
							}
							
							processedCount++;
							
							//update progress
							reportProgress(processedCount);
						}
						catch (Exception e) {
							Log.e("MFC", "createBPWatchWeight: " + e);
						}
					}				
				}
			}
		}	
	}

	/**
	 * Needs at least 6 comma-separated fields with a non-empty third field once quotes are
	 * removed; it does not use headerFound.
	 */
	final void importCustom(String[] lineData) {
		Reading newMeasurement;
		boolean duplicate;
		String[] splitString;
		
		// A header line with a non-empty third field also gets this far, fails in parseDate, and
		// is counted as skipped.
		if (lineData.length >= 6) {
			/*
			 * Check if this line is a data line
			 */

			if (lineData.length >= 6
					&& lineData[2].replace("\"", "").length() > 0) {
				/*
				 * Valid data line
				 */
				try {
					newMeasurement = new Reading();
					newMeasurement.setMonitorId(19);
					newMeasurement.setPersonId(DataStore.getPersonId());
					newMeasurement.setAnswer1(getString(R.string.server_mfc));
					newMeasurement
							.setAnswer2(getString(R.string.measurement_is_imported));

					// value
					splitString = lineData[2].replace("\"", "").split(" ");
					newMeasurement.setReading16(splitString.length > 0 ? splitString[0]
							: "");

					// x1
					newMeasurement.setReading2(splitString.length > 1 ? splitString[1]
							: "0");
					newMeasurement
							.setUnit2(0);

					// x2
					newMeasurement.setReading1(splitString.length > 2 ? splitString[2]
							: "0");
					newMeasurement
							.setUnit1(0);


					// Date and time come from two columns joined by a space with quotes removed,
					// so the fields "d" and "t" become d t before parsing.
					Calendar date = parseDate((lineData[0].trim()
							+ " " + lineData[1].trim()).replace("\"",
							""));
					
					if (date != null) {
						newMeasurement.setDateTime(date);
						/*
						 * Filter out any duplicate measurements
						 */

						duplicate = false;
						
						// The duplicate test is the same to-the-second date-time match used by the
						// BP Watch parsers.
						for (Reading item : existingMeasurements) {
							if (AppUtil.isSameDateTimeWithSeconds(item.getDateTime(),
									newMeasurement.getDateTime(), true)) {
								duplicate = true;
								break;
							}
						}
						
						if (!duplicate) {
							if (AppConfig.debug)
								Log.d("MFC", "Custom New: "
										+ newMeasurement.getReading16());
							addedCount++;
							database.putReadingAndSave(newMeasurement);
						} else {
							if (AppConfig.debug)
								Log.d("MFC", "Custom Duplicate: "
										+ newMeasurement.getReading16());
							skippedCount++;
						}
					} else 
						skippedCount++;
					
					processedCount++;

					// Update progress
					reportProgress(processedCount);
				} catch (Exception e) {
					Log.e("MFC", "createCustom: " + e);
				}
			}					
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// The code branches on resultCode, not requestCode: 5 means a file was chosen and its path
		// comes in the intent extra.
		switch (resultCode) {
			case 5:
				filePath = data.getStringExtra("com.talmeria.action.importdata.file");				
				// Relies on onCreateOptionsMenu having already stored the menu; item 1 is the
				// import entry that the menu hides at first.
				menu.getItem(1).setVisible(true);
				importButton.setVisibility(View.VISIBLE);
				break;
			default:
				filePath = "";
				AppUtil.showToastWithOptions(this, getString(R.string.no_file_selected), true, false);
				importButton.setVisibility(View.GONE);
				break;
		}
		
		filenameControl.setInput(filePath);
	}	
	
	public void onBrowse(View v) {
		String filterExt;
		Intent iFileChooser;
		
		//clear any status message
		statusControl.setInput("");
		
		/*
		 * Specify the filter for file extension
		 */
		
		filterExt = "";
		// Both supported server types filter for .csv files; any other type passes an empty
		// filter.
		switch (serverType) {
			case 5:
				filterExt = ".csv";
				break;
			case 8:
				filterExt = ".csv";
			break;
		}
		
		iFileChooser = new Intent(this, FileChooser.class);
		iFileChooser.putExtra("com.talmeria.action.importdata.filter", filterExt);
		
		// FileChooser's result comes back through onActivityResult.
		startActivityForResult(iFileChooser, 5);
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's own locale after a configuration change.
		AppUtil.updateLocale2(this);
    }
	
	/**
	 * The theme is set before super.onCreate and setContentView so that the views are built with
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//add the theme
		setTheme(R.style.MFC_Theme);
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.import_csv);		
		
		database = DataStore.getInstance(this);
		fragmentManager = getSupportFragmentManager();
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras would otherwise be null and
		// getInt would throw.
		serverType = extras.getInt("com.talmeria.activity.server");
		
		headerFound = false;
		
		selectedMonitor = -1;
		
		actionBar = getSherlock().getActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle(R.string.menu_import_data);
		
		titleControl = (TextControl)findViewById(R.id.import_csv_title_textcontrol);
		titleControl.setHeader(getString(R.string.select));
		titleControl.setInput(getString(R.string.dataimport_description)); 
		
		monitorControl = (TextControl)findViewById(R.id.import_csv_monitor_textcontrol);
		monitorControl.setHeader(getString(R.string.monitor));
		monitorControl.setInput(getString(R.string.select_monitor));
		monitorControl.setClickListener(listener);
		
		filenameControl = (TextControl)findViewById(R.id.import_csv_filename_textcontrol);
		filenameControl.setHeader(getString(R.string.file));
		filenameControl.setClickListener(listener);
		
		statusControl = (TextControl)findViewById(R.id.import_csv_status_textcontrol);
		statusControl.setHeader(getString(R.string.server_account_status));		

		importButton = (Button)findViewById(R.id.import_csv_import_button);
		
		// A server type other than 5 or 8 leaves monitorNames and monitorTypes null.
		switch (serverType) {
			case 5:
				actionBar.setIcon(R.drawable.logo_ibody);
				
				monitorNames = new String[] {
					getString(R.string.monitor_blood_pressure), getString(R.string.monitor_weight) 	
				};	
				monitorTypes = new int[] {
					modeBloodPressure, modeWeight
				};
				break;
			case 8:
				actionBar.setIcon(R.drawable.logo_bp_watch);				
				
				monitorNames = new String[] {
					getString(R.string.monitor_blood_pressure), getString(R.string.monitor_cardio), getString(R.string.monitor_weight)	
				};	
				monitorTypes = new int[] {
					modeBpWatchBloodPressure, modeCardio, modeBpWatchWeight
				};
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater;
    	
    	menuInflater = this.getSupportMenuInflater();
    	menuInflater.inflate(R.menu.menu_browse_import, menu);
    	
    	// Stored so that onActivityResult can show the import item once a file is chosen.
    	this.menu = menu;
    	
    	//hide the import menu
    	menu.getItem(1).setVisible(false);
    	
    	return (super.onCreateOptionsMenu(menu));
	}	
	
	/**
	 * Refuses to start without a chosen monitor; otherwise it hides the button so a second run
	 * cannot be started, then opens the dialog and starts the thread.
	 */
	public void onImport(View v) {
		/*
		 * Check for monitor not selected
		 */				

		if (selectedMonitor == -1) {
			AppUtil.showToastWithOptions(this, getString(R.string.monitor_select), false, true);
			return;
		}
		else {
			importButton.setVisibility(View.GONE);
			
			// Cleared before each run because the flag keeps its value after a previous import.
			headerFound = false;			
			
			//count the number of lines to import, use the count to create the progress bar control, minus the header line
			totalLines = countLines(filePath) - 1;			
			
			//open the progress dialog and start the import thread
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// For example, a header plus 40 readings gives 41 lines, so the bar runs from 0 to 40.
			progressDialog.setMax(totalLines);
			progressDialog.setMessage(getString(R.string.importing_data));
			progressDialog.setCancelable(true);
			progressDialog.show();
			
			//create the thread and start it
			importThread = new ImportCsvThread(this);
			// The import work runs on this thread, which is why progress goes through the Handler.
			importThread.start();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {						
			case android.R.id.home:
				// The home button just closes the activity, while the browse item reuses onBrowse
				// without a view.
				finish();
				break;
			case R.id.configuration_browse:
				onBrowse(null);
				break;
		}
		
		return (super.onOptionsItemSelected(item));
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Records this activity as the current main activity and makes sure MFCService is running
    	// each time the screen resumes.
    	AppConfig.MAIN_ACTIVITY = ImportCSV.class;
    	
		Intent service = new Intent(this, MFCService.class);
		startService(service);
    }
    
    @Override
	public void onSelectDialogClick(int viewId, int item) {
    	/*
		 * Get selection index by the result
		 */
		switch (viewId) {
			case R.id.import_csv_monitor_textcontrol:
				// Maps the picked row index to a mode through the parallel arrays and shows the
				// chosen name.
				selectedMonitor = monitorTypes[item];
				monitorControl.setInput(monitorNames[item]); 
				break;		
		}
	}
    
	/**
	 * Created when the activity object is constructed, before onCreate, and attached in onCreate
	 * to the monitor and file controls.
	 */
	OnTextControlClickListener listener = new ImportCsvClickListener(this);	
	
	/**
	 * Receives the progress messages built by reportProgress.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler progressHandler = new ImportCsvHandler(this);	

	/**
	 * Each call sends a new message whose bundle holds the position under the key "total".
	 */
	private void reportProgress(int position) {
		Message progressMessage = progressHandler.obtainMessage();
		
		Bundle bundle = new Bundle();
		bundle.putInt("total", position);
		progressMessage.setData(bundle);
		
		progressHandler.sendMessage(progressMessage);
	}
}
