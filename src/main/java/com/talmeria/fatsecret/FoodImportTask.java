/*
 * Imports food diary entries from a FatSecret source into the local DataStore, following the same
 * flow as the exercise import. importRecords fetches entries day by day over a range capped at 31
 * days and posts per-day progress to an optional Handler. addNewFoods then compares each entry
 * with stored monitor 15 readings by external id, saves the new ones with their nutrient values
 * spread across the reading's fields, and reports per-entry progress. A completion broadcast
 * follows once all entries are processed, or after a fetch failure. onPostExecute warns when days
 * were trimmed.
 */
package com.talmeria.fatsecret;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FoodImportTask extends AsyncTask {

	private Context context;
	
	private Handler handler;
	
	private DataStore dataStore;
	
	private FatSecretApi source;
	
	/**
	 * Starts empty and is replaced by the fetched list; addNewFoods works on a reversed copy, so
	 * this keeps fetch order.
	 */
	private List<FoodEntry> foods;
	
	/**
	 * Set only by the catch in importRecords; failures inside addNewFoods are logged there and
	 * never reach this field.
	 */
	private Exception lastError;
	
	/**
	 * totalCount is set before addNewFoods starts, and the other three counters only advance
	 * inside that pass.
	 */
	private int totalCount;
	
	private int addedCount;
	
	private int processedCount;
	
	private int duplicateCount;

	private int rangeStart;
	
	private int rangeEnd;

	/**
	 * startDay and endDay are stored unchanged; the 31-day cap is applied later in importRecords
	 * and tested again in onPostExecute.
	 */
	public FoodImportTask(Context context, FatSecretApi source, int startDay, int endDay, Handler handler) {
	
		this.context = context;

		dataStore = DataStore.getInstance(context);	
		
		this.source = source;
		this.rangeStart = startDay;
		this.rangeEnd = endDay;
		this.handler = handler;
		
		foods = new ArrayList<FoodEntry>();		
	}

	private Void importRecords() {
		
		try {

			Context context = this.context;
			FatSecretApi source = this.source;
			int rangeStart = this.rangeStart;
			int rangeEnd = this.rangeEnd;
			Handler handler = this.handler;
			
			if (AppConfig.DEBUG) {
				
				Log.d("MFC", "FatSecret: START Food: getRecords");
			}
			
			List<FoodEntry> allEntries = new ArrayList<FoodEntry>();
			
			// Limit the max range of days for importing
			int fromDay = rangeStart;
			// Same cap as the exercise import: a span above 30 keeps only the last 31 days, so
			// days 5 to 50 become 20 to 50.
			if (rangeEnd - rangeStart > 30) {
				
				fromDay = rangeEnd - 30;			
			}
			for (int i = fromDay; i <= rangeEnd; i++) {
				
				List<FoodEntry> entries = source.getFoodEntries(i);
	
				// Fetch-phase messages count days, with new and duplicate fixed at 0. For days 20
				// to 50 they run from processed 0 to 30 against max 30, all with completed false.
				if (handler != null) {
				    
				
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					
						b.putInt("records_max", rangeEnd - fromDay);
						b.putInt("records_processed", i - fromDay);
						b.putInt("records_new", 0);
						b.putInt("records_duplicate", 0);
						b.putBoolean("records_completed", false);
								
					msg.setData(b);
					handler.sendMessage(msg);
				}
					
				// An empty day is skipped only after its progress message has gone out.
				if (entries.size() <= 0) {
					
					continue;
				}
				
				for (int j = 0; j < entries.size(); j++) {
					
					FoodEntry entry = entries.get(j);
					
					allEntries.add(entry);
				}
			}
			
			// The food sync time is saved under its own key, separate from the exercise import's
			// key.
			AppUtil.saveCurrentTime(context, "com.talmeria.food.fatsecret.last.sync");
			
			if (AppConfig.DEBUG) {				

				Log.d("MFC", "FatSecret: END Food: getRecords imported: " + allEntries.size());
			}
			
			foods = allEntries;
			
			// Set before addNewFoods, because its completion test compares processedCount with
			// this total.
			totalCount = foods.size();
			addNewFoods(foods);
			
		} catch(Exception e) {
			
			// Reached for failures while fetching or saving the sync time. addNewFoods catches its
			// own exceptions, so the counters sent below are still at zero here.
			lastError = e;		
			
			Log.e("MFC", "ImportFood: importRecords: ", e);
			
			// Let the UI and listeners know the import has ended
			sendProgress(totalCount, processedCount, addedCount, duplicateCount, true);
			
			Intent i = new Intent();
			i.setAction("com.talmeria.action.import.completed");
			
			context.sendBroadcast(i);
		}
		
		return null;
	}

	private void sendProgress(int toImport, int processed, int added, int duplicate, boolean completed) {
		
		if (handler != null) {
		    
		
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
					
				b.putInt("records_max", toImport);
				b.putInt("records_processed", processed);
				b.putInt("records_new", added);
				b.putInt("records_duplicate", duplicate);				
				b.putBoolean("records_completed", completed);
				
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	// Add new food readings and check for duplicates
	private void addNewFoods(List<FoodEntry> foods) {
		
		// Stored monitor 15 readings are loaded once, before the loop, so each food is compared
		// only with readings saved before this pass.
		try {
		
			// Get existing data for comparison 
			List<Reading> existingReadings = dataStore.getReadingsForMonitor(DataStore.getPersonId(), 15); 
					
			// Process the records in reverse order
			ArrayList<FoodEntry> reversedRecords = new ArrayList<FoodEntry>(foods);
			// Reverses a copy, so the foods field keeps fetch order.
			Collections.reverse(reversedRecords);
			
			// Iterate through the records to add and save them
			for (FoodEntry food : reversedRecords) {			
				
				boolean duplicateFound = false;
			
				for (Reading existingReading : existingReadings) {
					
					// Matching needs both the FatSecret label in answer1 and the food entry id as
					// external id, ignoring case.
					if (existingReading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_fatsecret)) && 
						existingReading.getExternalId().equalsIgnoreCase(food.getFoodEntryId())) {                		
						
						duplicateFound = true;
				
						if (AppConfig.DEBUG) {
							
							Log.d("MFC", "FatSecret Duplicate Food: " + food.getFoodEntryId());	
						}
						
						break;
					}				
				}
										
				// Add the record if it's not a duplicate
				if (!duplicateFound) {
	            	
					if (AppConfig.DEBUG) {
						
						Log.d("MFC", "FatSecret New Food: " + food.getFoodEntryId());	
					}

					try
					{
					    Reading foodRecord = new Reading();
					    // Must stay the same as the monitor id queried above, or saved foods would
					    // not be recognised as duplicates on the next import.
					    foodRecord.setMonitorId(15);
					    foodRecord.setPersonId(DataStore.getPersonId());
					    foodRecord.setExternalId(food.getFoodEntryId());
					    // Each nutrient goes to a fixed field, such as calories to reading2,
					    // carbohydrate to reading1, fat to reading3 and protein to reading4, and
					    // the second argument to each AppUtil helper differs per field. The
					    // description goes to reading17 with the brand text removed and trimmed,
					    // so description Acme Oat Bar with brand Acme becomes Oat Bar.
					    foodRecord.setReading2(AppUtil.doubleToStringRounded(food.getCalories(), 1));
					    // Strip the brand text from the description
					    foodRecord.setReading17(food.getFoodEntryDescription().replace(food.getBrand(), "").trim());
					    foodRecord.setReading4(AppUtil.scaleAndformatSingleDecimalPoint(food.getProtein(),0));
					    foodRecord.setReading3(AppUtil.doubleToStringRounded(food.getFat(),2));
					    foodRecord.setReading1(AppUtil.scaleAndformatSingleDecimalPoint(food.getCarbohydrate(), 0));
					    foodRecord.setReading11(AppUtil.scaleAndformatSingleDecimalPoint(food.getFiber(), 0));
					    foodRecord.setReading9(AppUtil.scaleAndformatSingleDecimalPoint(food.getSodium(), 0));
					    foodRecord.setReading8(AppUtil.scaleAndformatSingleDecimalPoint(food.getCholesterol(), 0));
					    foodRecord.setReading10(AppUtil.scaleAndformatSingleDecimalPoint(food.getPotassium(), 0));
					    foodRecord.setReading12(AppUtil.scaleAndformatSingleDecimalPoint(food.getSugar(), 0));
					    foodRecord.setReading5(AppUtil.scaleAndformatSingleDecimalPoint(food.getSaturatedFat(), 1));
					    // Trans fat is the one nutrient stored in question4 rather than in a
					    // reading field.
					    foodRecord.setQuestion4(AppUtil.scaleAndformatSingleDecimalPoint(food.getTransFat(), 1));
					    foodRecord.setReading15(AppUtil.scaleAndformatSingleDecimalPoint(food.getCalcium(), 1));
					    foodRecord.setReading16(AppUtil.scaleAndformatSingleDecimalPoint(food.getIron(), 0));
					    foodRecord.setReading13(AppUtil.doubleToStringRounded(food.getVitaminA(), 1));
					    foodRecord.setReading14(AppUtil.doubleToStringRounded(food.getVitaminC(),2));
					    // Serving size and serving weight go to answer4 and answer6, both with 1
					    // as the rounding argument.
					    foodRecord.setAnswer4(AppUtil.doubleToStringRounded(food.getServingSize(), 1));
					    foodRecord.setAnswer6(AppUtil.doubleToStringRounded(food.getServingWeight(), 1));
					    foodRecord.setExternalId(food.getFoodEntryId());


					    foodRecord.setDateTime(AppUtil.dayOffsetToCalendar(food.getDate()));
					    foodRecord.setServerFatsecret(true);
					    // Unlike the exercise import, the imported marker goes into the note here;
					    // answer1 again receives the FatSecret label the duplicate check matches.
					    foodRecord.setNote(context.getString(R.string.measurement_is_imported));
					    foodRecord.setServerFatsecret(true);
					    foodRecord.setServerFatsecret(true);
					    foodRecord.setAnswer1(context.getString(R.string.server_fatsecret));

					    dataStore.putReadingAndSave(foodRecord);

					}
					catch (Exception e)
					{
					    // A save failure is logged and the loop moves on to the next food.
					    Log.e("MFC", "ImportFood: addFoodReading", e);
					}

					addedCount += 1;
				}
				
				// Record duplicates
				else {
						
					duplicateCount += 1;
				}
				
				// Duplicates and new foods both advance processedCount, so the last iteration
				// sends completed true.
				processedCount += 1;
				
				// Send feedback to the UI indicating the progress 
				sendProgress(totalCount, processedCount, addedCount, duplicateCount, (processedCount >= totalCount));
			}
			
			// Broadcast an intent indicating that the import has finished 
			if (processedCount >= totalCount) {
	        	
				// With no fetched foods the loop sent nothing, so this single message marks
				// completion before the broadcast.
				if (totalCount == 0) {
				
					sendProgress(0,0,0,0,true);
				}

				Intent i = new Intent();
				i.setAction("com.talmeria.action.import.completed");
				
				context.sendBroadcast(i);
			}

		} catch (Exception e) {
			
			// Failures anywhere in this pass end here and are logged; lastError is not set for
			// them.
			Log.e("MFC", "ImportFood: addNewFoods: ", e);
		}		
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		
		// Arguments are ignored and the task result is always null.
		return importRecords();
	}
	
	@Override
	protected void onPostExecute(Object result) {

		// Same test as the cap in importRecords, so the warning appears exactly when days were
		// dropped.
		if (rangeEnd - rangeStart > 30) {
			
			Toast.makeText(context, context.getString(R.string.fatsecret_days_exceeded), Toast.LENGTH_LONG).show();
		}
	}
}
