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
 * A dialog fragment used as a two number picker to enter values stored as integers into character editboxes.
 * 
 */
@SuppressLint("ValidFragment") public final class TwoNumberPickerDialog extends DialogFragment implements TextView.OnEditorActionListener
{
    private TextView label1;
    private TextView label2;

    private EditText input1;
    private EditText input2;

    private int dialogId;
    private String title;
    private String[] labels;
    private double value;

    /* Constructor that takes four parameters */
    public TwoNumberPickerDialog(int id, String dialogTitle, String[] itemLabels, double doubleValue)
    {
        this.dialogId = id;
        this.title = dialogTitle;
        this.labels = itemLabels;
        // value packs hours in the integer part and minutes as hundredths, e.g. 7.30 means 7 h 30
        // min.
        this.value = doubleValue;
        Bundle arguments = new Bundle();
        arguments.putInt("dialogId", id);
        arguments.putString("title", dialogTitle);
        arguments.putStringArray("labels", itemLabels);
        arguments.putDouble("value", doubleValue);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public TwoNumberPickerDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.dialogId = getArguments().getInt("dialogId");
        this.title = getArguments().getString("title");
        this.labels = getArguments().getStringArray("labels");
        this.value = getArguments().getDouble("value");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_two_numberpicker, container);

        // Calculate the hours and minutes from the value passed in
        double hours = Math.floor(value);
        // e.g. 7.30 gives hours 7 and minutes about 30; the product can land just below 30 in
        // floating point, so it is formatted with zero decimals rather than cast.
        double minutes = (value - hours) * 100;

        // After calculating the hours and minutes above, proceed to update text views and edit text views with this information.

        // Get a reference of the labels for the items that were passed in
        label1 = (TextView) view.findViewById(R.id.fragment_item1_textview);
        // labels must hold at least two entries.
        label1.setText(labels[0]);

        // Get a reference to the second item label
        label2 = (TextView) view.findViewById(R.id.fragment_item2_textview);
        label2.setText(labels[1]);

        // Pull out the first item from the edittext view
        input1 = (EditText) view.findViewById(R.id.fragment_item1_edittext);
        // Zero or negative parts show as an empty field.
        input1.setText(hours <= 0 ? "" : AppUtil.doubleToStringRounded(hours, 0));
        input1.setOnEditorActionListener(this);

        // Pull out the second item from the edittext view
        input2 = (EditText) view.findViewById(R.id.fragment_item2_edittext);
        input2.setText(minutes <= 0 ? "" : AppUtil.doubleToStringRounded(minutes, 0));
        input2.setOnEditorActionListener(this);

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

        // The key-down of a key event also counts as completion, not only the Done action.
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
            // Convert minutes precision value to hours format
            double doubleValue = AppUtil.stringToDouble(
                    input1.getText().toString().trim()) +
                    (double)(AppUtil.stringToDouble(
                            input2.getText().toString().trim()) / 100);

            // Get a reference to the listener
            TwoNumbersDialogListener nListener = (TwoNumbersDialogListener)getActivity();

            // Set the two numbers
            nListener.onTwoNumbersDialogClick(dialogId,
                    input1.getText().toString().trim(),
                    input2.getText().toString().trim(),
                    doubleValue);

            this.dismiss();
        }

        return handled;
    }
}
