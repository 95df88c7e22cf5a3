package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date-only picker whose result goes straight to the host activity, which must implement
 * DatePickerDialog.OnDateSetListener or the cast below throws.
 */
@SuppressLint("ValidFragment")
public final class DatePickerFragment extends DialogFragment {

    /** The starting value in ms. */
    private long timeMillis;

    /** Constructor. */
    @SuppressLint("ValidFragment")
    public DatePickerFragment(long millis) {
        timeMillis = millis;
        Bundle arguments = new Bundle();
        arguments.putLong("timeMillis", millis);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public DatePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeMillis = getArguments().getLong("timeMillis");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given time as the starting date in the picker
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        int year = c.get(Calendar.YEAR);
        // Calendar counts months from 0 for January, the same base DatePickerDialog expects, so no
        // shift is needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(),
                (DatePickerDialog.OnDateSetListener) getActivity(),
                        year, month, day);
    }
}
