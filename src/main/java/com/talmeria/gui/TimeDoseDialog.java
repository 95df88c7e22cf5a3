package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Selection;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

/**
 * 
 * A dialog fragment used to pick a time and a dose.
 * 
 */
@SuppressLint("ValidFragment") public final class TimeDoseDialog extends DialogFragment implements android.view.View.OnClickListener, TextView.OnEditorActionListener, TimePicker.OnTimeChangedListener
{
    private TimePicker timePicker;
    private EditText doseInput;
    private TextView label;
    private Button okButton;
    private Button cancelButton;

    private TimeDoseDialogListener listener;

    private int dialogId;
    private String title;
    private String labelText;
    private Calendar time;
    private double dose;

    /**
     * State lives in fields set here and in the arguments, from which onCreate takes it back when
     * the framework re-creates the dialog. The Calendar is kept by reference, so edits made in the
     * picker change the caller's object until then.
     */
    public TimeDoseDialog(int id, String dialogTitle, String itemLabelText, Calendar timeValue, double doseValueAsString)
    {
        this.dialogId = id;
        this.title = dialogTitle;
        this.labelText = itemLabelText;
        this.time = timeValue;
        this.dose = doseValueAsString;
        Bundle arguments = new Bundle();
        arguments.putInt("dialogId", id);
        arguments.putString("title", dialogTitle);
        arguments.putString("labelText", itemLabelText);
        arguments.putSerializable("time", timeValue);
        arguments.putDouble("dose", doseValueAsString);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public TimeDoseDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.dialogId = getArguments().getInt("dialogId");
        this.title = getArguments().getString("title");
        this.labelText = getArguments().getString("labelText");
        this.time = (Calendar) getArguments().getSerializable("time");
        this.dose = getArguments().getDouble("dose");
    }

    @Override
    public final void onTimeChanged(TimePicker timePick, int hourOfDay, int minute)
    {
        // Keeps the year, month and day and replaces only hour and minute; seconds and
        // milliseconds are left as they were.
        time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
    }

    @Override
    public final void onClick(View v)
    {
        // The OK case has no break on purpose: it reports the result and then falls into the
        // cancel case to dismiss.
        switch (v.getId())
        {
        // Check for button click
        case R.id.fragment_timedose_ok_button:

            // Pass the time and dose back, then fall through to dismiss the dialog
            dose = AppUtil.formatRounded(doseInput.getText().toString().trim(), 2);
            listener.onTimeDoseDialogClick(dialogId, dose, time);

        case R.id.fragment_timedose_cancel_button:

            this.dismiss();

            break;

        default:

            break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_time_dosepicker, container);

        // Get a reference to the listener
        listener = (TimeDoseDialogListener)getActivity();

        timePicker = (TimePicker)view.findViewById(R.id.fragment_timedose_timepicker);
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);

        label = (TextView)view.findViewById(R.id.fragment_timedose_textview);
        doseInput = (EditText)view.findViewById(R.id.fragment_timedose_edittext);
        label.setText(labelText);
        // A zero or negative dose shows as an empty field; otherwise it is shown rounded to two
        // decimals.
        doseInput.setText(dose <= 0 ? "" : AppUtil.doubleToStringRounded(dose, 2));
        doseInput.setOnEditorActionListener(this);

        okButton = (Button)view.findViewById(R.id.fragment_timedose_ok_button);
        okButton.setOnClickListener(this);

        cancelButton = (Button)view.findViewById(R.id.fragment_timedose_cancel_button);
        cancelButton.setOnClickListener(this);

        // Set the cursor at the end of the text
        int endPosition = doseInput.length();
        // Places the cursor after the prefilled dose so typing appends.
        Selection.setSelection(doseInput.getText(), endPosition);

        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(this.title);

        // Return the view
        return view;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        if (EditorInfo.IME_ACTION_DONE == actionId)
        {
            handled = true;
        }
        else
        {
            if (event != null)
            {
                handled = true;
            }
        }

        if (handled)
        {
            // Parses to two decimals; the dialog stays open until OK or Cancel.
            dose = AppUtil.formatRounded(doseInput.getText().toString().trim(), 2);

            // Hide the soft keyboard
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Always reports the action as not consumed, so the editor's default handling still runs.
        return false;
    }
}
