package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.myfitnesscompanion.R;

import java.util.Calendar;

/**
 * A dialog showing a single date - time field
 */
@SuppressLint("ValidFragment")
public final class DateTimeDialogFragment extends DialogFragment implements
    OnClickListener {

    /** The title of the dialog. */
    private String title;

    /** The ok button. */
    private Button okButton;

    /** The cancel button. */
    private Button cancelButton;

    /** The controlled view */
    private DateTimePicker dateTimePicker;

    /** For differentiating multiple calls to the dialog. */
    private int requestCode;

    /** The starting value. */
    private Calendar calendar;

    /** A flag to include a field for the time as well. */
    private boolean timeFieldVisible;

    /**
     * Constructor.
     *
     * @param code For differentiating multiple calls to the dialog.
     * @param dialogTitle The title of the dialog.
     * @param cal The starting value.
     */
    public DateTimeDialogFragment(int code, String dialogTitle, Calendar cal) {
        requestCode = code;
        title = dialogTitle;
        calendar = cal;
        keepArguments();
    }

    /**
     * Constructor with a time field.
     *
     * @param code For differentiating multiple calls to the dialog.
     * @param dialogTitle The title of the dialog.
     * @param cal The starting value.
     * @param withTime Only used to tell this constructor apart.
     */
    public DateTimeDialogFragment(int code, String dialogTitle, Calendar cal, byte withTime) {
        requestCode = code;
        title = dialogTitle;
        calendar = cal;
        // Only this constructor shows the time row; the other one leaves timeFieldVisible false.
        timeFieldVisible = true;
        keepArguments();
    }

    /** Puts the state in the arguments, from which onCreate takes it back. */
    private void keepArguments() {
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", requestCode);
        arguments.putString("title", title);
        arguments.putSerializable("calendar", calendar);
        arguments.putBoolean("timeFieldVisible", timeFieldVisible);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public DateTimeDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        title = getArguments().getString("title");
        calendar = (Calendar) getArguments().getSerializable("calendar");
        timeFieldVisible = getArguments().getBoolean("timeFieldVisible");
    }

    /**
     * OK writes the picked time and reports it; Cancel and any other id fall through and dismiss
     * without a callback.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){
        case R.id.fragment_datetime_ok_button:
            // This changes the Calendar object passed to the constructor, so the caller's own
            // instance holds the new time; a re-created dialog changes its copy from the arguments.
            calendar.setTimeInMillis(dateTimePicker.getTimeInMillis());
            // Throws ClassCastException unless the host activity implements
            // DateTimeDialogListener.
            DateTimeDialogListener activity = (DateTimeDialogListener) getActivity();
            activity.onDateTimeDialogClick(requestCode, calendar);
            break;

        default:
            break;
        }
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_datetime, container);

        // Outside taps are ignored, so the dialog closes through its buttons rather than by a
        // stray tap.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(title);

        dateTimePicker = (DateTimePicker) view.findViewById(R.id.fragment_datetime_datetimepicker);
        dateTimePicker.setDate(calendar);
        dateTimePicker.setTimeVisible(timeFieldVisible);
        okButton = (Button) view.findViewById(R.id.fragment_datetime_ok_button);
        okButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.fragment_datetime_cancel_button);
        cancelButton.setOnClickListener(this);

        return view;
    }
}
