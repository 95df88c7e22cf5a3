package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * 
 * A dialog fragment used as a three number picker to enter values stored as integers into character editboxes.
 * 
 */
@SuppressLint("ValidFragment") public final class ThreeNumberPickerDialog extends DialogFragment implements TextView.OnEditorActionListener
{
    private TextView hourLabel;
    private TextView minuteLabel;
    private TextView secondLabel;

    private EditText hourInput;
    private EditText minuteInput;
    private EditText secondInput;

    private int dialogId;
    private String title;
    private String[] labels;
    private long totalSeconds;

    /* Constructor that takes four parameters */
    public ThreeNumberPickerDialog(int id, String dialogTitle, String[] itemLabels, long seconds)
    {
        this.dialogId = id;
        this.title = dialogTitle;
        this.labels = itemLabels;
        this.totalSeconds = seconds;
        Bundle arguments = new Bundle();
        arguments.putInt("dialogId", id);
        arguments.putString("title", dialogTitle);
        arguments.putStringArray("labels", itemLabels);
        arguments.putLong("totalSeconds", seconds);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public ThreeNumberPickerDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.dialogId = getArguments().getInt("dialogId");
        this.title = getArguments().getString("title");
        this.labels = getArguments().getStringArray("labels");
        this.totalSeconds = getArguments().getLong("totalSeconds");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_three_numberpicker, container);

        // Splits the total into clock parts, e.g. 3725 s gives 1 h, 2 min, 5 s; hours are not
        // capped at 24.
        int hours = (int) (totalSeconds / 3600L);
        int minutes = (int) ((totalSeconds % 3600L) / 60L);
        int seconds = (int) (totalSeconds % 60L);

        // Get a reference of the labels for the items that were passed in
        hourLabel = (TextView) view.findViewById(R.id.fragment_item1_textview);
        // labels must hold at least three entries, in hour, minute, second order.
        hourLabel.setText(labels[0]);

        // Get a reference to the second item label
        minuteLabel = (TextView) view.findViewById(R.id.fragment_item2_textview);
        minuteLabel.setText(labels[1]);

        // Get a reference to the third item label
        secondLabel = (TextView) view.findViewById(R.id.fragment_item3_textview);
        secondLabel.setText(labels[2]);

        hourInput = (EditText) view.findViewById(R.id.fragment_item1_edittext);
        // Zero or negative parts show as an empty field rather than "0".
        hourInput.setText(hours <= 0 ? "" : AppUtil.safeIntToString(hours));
        hourInput.setOnEditorActionListener(this);

        minuteInput = (EditText) view.findViewById(R.id.fragment_item2_edittext);
        minuteInput.setText(minutes <= 0 ? "" : AppUtil.safeIntToString(minutes));
        minuteInput.setOnEditorActionListener(this);

        // Pull out the third item from the edittext view
        secondInput = (EditText) view.findViewById(R.id.fragment_item3_edittext);
        secondInput.setText(seconds <= 0 ? "" : AppUtil.safeIntToString(seconds));
        secondInput.setOnEditorActionListener(this);

        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(this.title);

        // Show the soft keyboard for input
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Return the view
        return view;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;

        // The key-down of a key event, such as Enter on a hardware keyboard, also counts as completion,
        // not only the Done action.
        if (EditorInfo.IME_ACTION_DONE == actionId)
        {
            handled = true;
        }
        else
        {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                handled = true;
            }
        }

        if (handled)
        {
            // Convert precision values to seconds
            long seconds1 = (long)(AppUtil.stringToDouble(hourInput.getText().toString().trim()) * 3600.0);
            long seconds2 = (long)(AppUtil.stringToDouble(minuteInput.getText().toString().trim()) * 60.0);
            // Seconds stay a double until the final cast, so "2.7" adds 2 after truncation of the
            // total.
            double seconds3 = AppUtil.stringToDouble(secondInput.getText().toString().trim());

            // Update the total combined seconds between the three values
            long seconds = (long)(seconds1 + seconds2 + seconds3);

            // Get a reference to the listener
            ThreeNumbersDialogListener nListener = (ThreeNumbersDialogListener)getActivity();

            // Set the three numbers
            nListener.onThreeNumbersDialogClick(dialogId,
                    hourInput.getText().toString().trim(),
                    minuteInput.getText().toString().trim(),
                    secondInput.getText().toString().trim(),
                    seconds);

            // Dismisses only after the listener has been called.
            this.dismiss();
        }

        return handled;
    }
}
