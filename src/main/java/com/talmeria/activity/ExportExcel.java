/*
 * Lets the user choose a kind of health reading and a date range, loads the matching readings from
 * DataStore into records, and hands the chosen report code to GenerateReportTask for export.
 * onResume fills two parallel arrays, display names and report codes, and clears the selection to
 * -1. Choosing a report loads every reading from the epoch to now, then narrows the shown dates to
 * the newest and oldest records. Picking a date afterwards reloads with the current startDate and
 * endDate kept. Both paths go through loadReport, which also shows the record count in the status
 * control.
 */
package com.talmeria.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.activity.report.ReadingDescComparator;
import com.talmeria.data.DataStore;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ExportExcel extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener, com.talmeria.gui.SingleChoiceListener
{
    private ActionBar actionBar;
    FragmentManager fragmentManager;

    Calendar startDate;
    Calendar endDate;
    /**
     * View id of the date control the picker belongs to. onDateSet compares it with the start and
     * end control ids, and any other value only triggers a reload.
     */
    int pickerField;

    private TextControl userControl;
    private TextControl monitorControl;
    TextControl statusControl;
    private TextControl startDateControl;
    private TextControl endDateControl;
    private Button importButton;
    com.talmeria.gui.OnTextControlClickListener listener = new ExportViewClickListener(ExportExcel.this);

    /**
     * Index-aligned with reportCodes: position i in the selection dialog shows monitorNames[i] and
     * loads reportCodes[i].
     */
    String[] monitorNames;
    private int[] reportCodes;

    /**
     * -1 means no report has been chosen yet, and onImportExport refuses to export while it holds
     * that value.
     */
    private int selectedReport;
    /**
     * onSelectDialogClick reads element 0 as the newest reading and the last element as the
     * oldest, so loadReport must leave this list in newest-first order.
     */
    ArrayList<com.talmeria.data.Reading> records;
    com.talmeria.data.DataStore dataManager;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        AppUtil.updateLocale2(ExportExcel.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        setTheme(R.style.MFC_Theme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_export_data);
        
        dataManager = DataStore.getInstance(ExportExcel.this);
        records = new ArrayList<com.talmeria.data.Reading>();
        fragmentManager = getSupportFragmentManager();

        actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.logo_excel);
        actionBar.setTitle(R.string.menu_export_data);

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        
        menuInflater.inflate(R.menu.menu_import_export, menu);
        
        MenuItem item = menu.getItem(0);
        item.setVisible(false);
        
        return super.onCreateOptionsMenu(menu);
    }

    //Sets the picked start or end date and reloads the report.
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) 
    {
        switch(pickerField) 
        {
            case R.id.import_server_startdate_textcontrol:
                startDate = Calendar.getInstance();
                // DatePicker and Calendar both count months from 0, so month passes through
                // unchanged. The start is the first second of the chosen day.
                startDate.set(year, month, day, 0, 0, 0);
                startDateControl.setInput(AppUtil.formatDate(ExportExcel.this, startDate));
                break;

            case R.id.import_server_enddate_textcontrol:
                endDate = Calendar.getInstance();
                // The end is pushed to the last millisecond of the chosen day so that readings
                // from that whole day fall in the range. Picking the 5th gives 23:59:59.999 on the
                // 5th.
                endDate.set(year, month, day, 23, 59, 59);
                endDate.set(Calendar.MILLISECOND, 999);
                endDateControl.setInput(AppUtil.formatDate(ExportExcel.this, endDate));
                break;
        }

        // true keeps the dates just picked instead of resetting them to the full range.
        loadReport(true);
    }
    
  //Generate Excel Reports display toast message based on condition of reading available. 
    public void onImportExport(View view) 
    {
        // The report check comes first, so with nothing chosen the user is told to pick a report
        // rather than that there is no data.
        if (selectedReport == -1) 
        {
            AppUtil.showToastWithOptions(ExportExcel.this, getString(R.string.select_report), false, true);
            return;
        }
        else if (records.size() == 0) 
        {
            AppUtil.showToastWithOptions(ExportExcel.this, getString(R.string.no_data_report), false, true);
            return;
        }

        GenerateReportTask generatePdfReportTask = new GenerateReportTask(ExportExcel.this);
        // The task receives the report code, not the dialog index, for example 800 or 801 for the
        // combined reports.
        generatePdfReportTask.execute(selectedReport);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case R.id.configuration_import_export:
                // onImportExport does not use its view argument, so null is passed from the menu.
                onImportExport(null);
                break;

            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rebuilt on each resume, so the names come from the resources of the configuration active
        // at that time.
        monitorNames = 
                new String[]{
                    getString(R.string.monitor_medication),
                    getString(R.string.monitor_food),
                    getString(R.string.monitor_exercise),
                    getString(R.string.monitor_weight),
                    getString(R.string.weight_medication),
                    getString(R.string.monitor_blood_pressure),
                    getString(R.string.bloodpressure_medication),
                    getString(R.string.monitor_blood_glucose),
                    getString(R.string.monitor_insulin),
                    getString(R.string.bloodglucose_hba1c),
                    getString(R.string.monitor_asthma),
                    getString(R.string.monitor_cholesterol),
                    getString(R.string.monitor_cardio),
                    getString(R.string.monitor_sp02),
                    getString(R.string.monitor_temperature),
                    getString(R.string.monitor_respiration),
                    getString(R.string.monitor_iop),
                    getString(R.string.monitor_stool),
                    getString(R.string.monitor_ostomy)
                };
            
            //Report codes are reading codes, except 800 and 801 which combine a reading with medication
            reportCodes =
                new int[]{
                    19,
                    15,
                    9,
                    0,
                    800,
                    1,
                    801,
                    2,
                    14,
                    18,
                    8,
                    7,
                    4,
                    3,
                    5,
                    6,
                    10,
                    12,
                    17
                };
            
            // Each resume clears the chosen report, so an export needs a new selection after
            // returning to this screen.
            selectedReport = -1;

            TextControl titleControl = (TextControl) findViewById(R.id.import_server_title_textcontrol);
            titleControl.setVisibility(View.GONE);

            statusControl = (TextControl) findViewById(R.id.import_status_textcontrol);
            statusControl.setHeader(getString(R.string.server_account_status));
            statusControl.setInput("");
            statusControl.setVisibility(View.GONE);

            monitorControl = (TextControl) findViewById(R.id.import_server_monitor_textcontrol);
            monitorControl.setHeader(getString(R.string.report));
            monitorControl.setInput(getString(R.string.tap_to_select_report));
            monitorControl.setClickListener(listener);

            userControl = (TextControl) findViewById(R.id.import_server_user_textcontrol);
            userControl.setVisibility(View.GONE);

            startDateControl = (TextControl) findViewById(R.id.import_server_startdate_textcontrol);
            startDateControl.setHeader(getString(R.string.start_date));
            startDateControl.setInput("");
            startDateControl.setClickListener(listener);

            endDateControl = (TextControl) findViewById(R.id.import_server_enddate_textcontrol);
            endDateControl.setHeader(getString(R.string.end_date));
            endDateControl.setInput("");
            endDateControl.setClickListener(listener);

            importButton = (Button) findViewById(R.id.import_server_button);
            importButton.setText(R.string.menu_export_data);

            // Marks this screen as the current main activity before starting MFCService, on every
            // resume.
            AppConfig.MAIN_ACTIVITY = ExportExcel.class;
            startService(new Intent(ExportExcel.this, MFCService.class));
    }

    //Applies the chosen report and shows the date range of its readings.
    @Override
    public void onSelectDialogClick(int controlId, int which) 
    {
    	// Hidden here and shown again by loadReport with the fresh count.
    	statusControl.setVisibility(View.GONE);
        switch (controlId) 
        {
            case R.id.import_server_monitor_textcontrol:
                // which indexes both arrays. For example, which 4 gives code 800 with the
                // weight-medication name, and which 6 gives 801.
                selectedReport = reportCodes[which];
                monitorControl.setInput(monitorNames[which]);
                // false resets the range to run from the epoch through now, so the whole history
                // of this report is loaded before the dates are narrowed.
                loadReport(false);
                if (records.size() > 0) 
                {
                    // With records newest first, index 0 supplies the end date and the last index
                    // supplies the start date. With no records, the dates stay at the full range
                    // set by loadReport and the date fields are not updated.
                    endDate = records.get(0).getDateTime();
                    startDate = records.get(records.size() - 1).getDateTime();
                    startDateControl.setInput(AppUtil.formatDate(ExportExcel.this, startDate));
                    endDateControl.setInput(AppUtil.formatDate(ExportExcel.this, endDate));
                }
                break;

        }
    }

    private void loadReport(boolean retainDates) 
    {
        if(!retainDates) 
        {
            // Without retained dates the range runs from time 0 to the current moment, covering
            // every stored reading up to now.
            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(0);
            endDate = Calendar.getInstance();
        }
        
        switch (selectedReport) 
        {
            //blood pressure with medication
            case 801:
                // Code 801 merges blood pressure readings, code 1, with medication readings, code
                // 19, which is the code reportCodes pairs with the medication name. The returned
                // list is cast to ArrayList and extended in place by addAll.
                records = (ArrayList<com.talmeria.data.Reading>) 
                dataManager.getReadingsInRange(
                        DataStore.getPersonId(), 
                        1, 
                        startDate.getTimeInMillis(), 
                        endDate.getTimeInMillis());
                records.addAll(
                        dataManager.getReadingsInRange(
                                DataStore.getPersonId(), 
                                19, 
                                startDate.getTimeInMillis(), 
                                endDate.getTimeInMillis()));
                // The two appended result sets are only ordered by date after this sort, which the
                // newest-first reading in onSelectDialogClick relies on.
                Collections.sort(records, new ReadingDescComparator());
                break;

            //weight with medication
            case 800:
                // Code 800 does the same for weight readings, code 0, plus medication readings,
                // code 19.
                records = (ArrayList<com.talmeria.data.Reading>) 
                dataManager.getReadingsInRange(
                        DataStore.getPersonId(), 
                        0, 
                        startDate.getTimeInMillis(), 
                        endDate.getTimeInMillis());
                records.addAll(
                        dataManager.getReadingsInRange(
                                DataStore.getPersonId(), 
                                19, 
                                startDate.getTimeInMillis(), 
                                endDate.getTimeInMillis()));
                Collections.sort(records, new ReadingDescComparator());
                break;

            default:
                // Every other report code is passed to getReadingsInRange as the reading code
                // itself, with no extra sorting.
                records = (ArrayList<com.talmeria.data.Reading>) 
                dataManager.getReadingsInRange(
                        DataStore.getPersonId(), 
                        selectedReport, 
                        startDate.getTimeInMillis(), 
                        endDate.getTimeInMillis());
                break;
        }

        statusControl.setVisibility(View.VISIBLE);
        // The resource string carries 991 as a placeholder, which is replaced with the count
        // before formatting: with 12 records, 991 becomes 12.
        statusControl.setInput(String.format(getString(R.string.report_size).
                replace("991", AppUtil.safeIntToString(records.size()))));
        if (records.size() == 0) 
        {
        	// An empty result still leaves the status visible with a count of 0, and a toast is
        	// shown as well.
        	AppUtil.showToastWithOptions(ExportExcel.this, getString(R.string.no_data_report), false, true);
        }
    }
}
