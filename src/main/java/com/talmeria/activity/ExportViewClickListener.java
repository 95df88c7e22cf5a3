/*
 * Routes taps on the three export controls of an ExportExcel screen to dialogs shown through that
 * screen's fragment manager. The monitor control opens a single-choice list of the screen's
 * monitor names. The start and end date controls each open a date picker preset to the matching
 * Calendar and first record in pickerField which date is being picked. Other view ids are ignored.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.DatePickerFragment;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

final class ExportViewClickListener implements OnTextControlClickListener {

final ExportExcel exportExcel;

ExportViewClickListener(ExportExcel exportExcel) {
this.exportExcel = exportExcel;
}

@Override
public final void onTextControlClick(View view) {
switch (view.getId()) {
case R.id.import_server_monitor_textcontrol:
// The dialog is created with the control's own view id, so the id is handed on with the choice
// list.
SingleChoiceDialogFragment choiceDlg = new SingleChoiceDialogFragment(view.getId(), exportExcel.getString(R.string.select), exportExcel.monitorNames, -1);
choiceDlg.show(exportExcel.fragmentManager, "monitorDlg");
break;
case R.id.import_server_startdate_textcontrol:
// Both date pickers use the same "datePicker" tag, so pickerField is the only state that tells a
// start-date pick from an end-date pick.
exportExcel.pickerField = R.id.import_server_startdate_textcontrol;
DatePickerFragment pickerFragment = new DatePickerFragment(exportExcel.startDate.getTimeInMillis());
pickerFragment.show(exportExcel.fragmentManager, "datePicker");
break;
case R.id.import_server_enddate_textcontrol:
exportExcel.pickerField = R.id.import_server_enddate_textcontrol;
DatePickerFragment pickerFragmentEnd = new DatePickerFragment(exportExcel.endDate.getTimeInMillis());
pickerFragmentEnd.show(exportExcel.fragmentManager, "datePicker");
break;
default:
break;
}
}
}
