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
import android.widget.TextView.OnEditorActionListener;

import com.myfitnesscompanion.R;
import com.talmeria.util.AppUtil;

/**
 * A dialog showing a single number field, whose value is handed back to
 * the activity only if it lies within the given range.
*/
@SuppressLint("ValidFragment")
public final class NumberPickerDialog extends DialogFragment implements
        OnEditorActionListener {

    /** The title of the dialog. */
    private String title;

    /** The label of the dialog. */
    private String label;
    private TextView labelView;

    /** The edit text field. */
    private EditText inputField;

    /** For differentiating multiple calls to the dialog. */
    private int requestCode;

    /** The starting value. */
    private double value;

    /** The minimal acceptable value. */
    private double minValue;

    /** The maximal acceptable value. */
    private double maxValue;

    /** The number of decimals to show for the given value. */
    private int numberFormat;

    /**
     * Constructor.
     *
     * @param code For differentiating multiple calls to the dialog.
     * @param dialogTitle The title of the dialog.
     * @param dialogLabel The label of the number field.
     * @param initValue The starting value.
     * @param min The minimal acceptable value.
     * @param max The maximal acceptable value.
     */
    public NumberPickerDialog(int code, String dialogTitle, String dialogLabel,
            double initValue, double min,
            double max) {
        requestCode = code;
        title = dialogTitle;
        label = dialogLabel;
        value = initValue;
        minValue = min;
        maxValue = max;
        // Math.floor leaves infinity unchanged, so the isInfinite test keeps it out of the
        // whole-number case; NaN fails the equality and gets one decimal. Example: 72.0 shows as
        // 72, 72.5 as 72.5.
        boolean isWholeNumber = value == Math.floor(value) && !Double.isInfinite(value);
        // no decimals for whole numbers, one otherwise
        numberFormat = isWholeNumber
                ? 0
                : 1;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", code);
        arguments.putString("title", dialogTitle);
        arguments.putString("label", dialogLabel);
        arguments.putDoubleArray("values", new double[] {initValue, min, max});
        arguments.putInt("numberFormat", numberFormat);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public NumberPickerDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        title = getArguments().getString("title");
        label = getArguments().getString("label");
        double[] values = getArguments().getDoubleArray("values");
        value = values[0];
        minValue = values[1];
        maxValue = values[2];
        numberFormat = getArguments().getInt("numberFormat");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_numberpicker, container);

        // Label of the view
        labelView = (TextView) view.findViewById(R.id.fragment_item1_textview);
        labelView.setText(label);

        // Value to edit
        inputField = (android.widget.EditText) view.findViewById(R.id.fragment_item1_edittext);
        // Zero or negative starting values leave the field empty rather than showing a number.
        inputField.setText(value <= 0 ? "" : AppUtil.doubleToStringRounded(value, numberFormat));
        inputField.setOnEditorActionListener(this);
        inputField.requestFocus();
        getDialog().setCanceledOnTouchOutside(false);

        // Title of the dialog
        getDialog().setTitle(title);

        // show keyboard
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;
    }

    /**
     * The action is consumed whether or not the value is accepted, so a rejected value keeps the
     * dialog open for another try.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean result = false;
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true; // the release of the Enter press was handled on the press
        }
        if (EditorInfo.IME_ACTION_DONE == actionId
                || event != null) { // the Enter press

            // read the input as a number
            value = AppUtil.stringToDouble(inputField.getText().toString());
            // Both bounds are inclusive: with min 30 and max 250, both 30 and 250 pass, 29.9 does
            // not.
            if (value >= minValue && value <= maxValue) {
                // return input text back to activity through the implemented listener
                OneNumberDialogListener activity = (OneNumberDialogListener) getActivity();
                // The cast above throws ClassCastException unless the host activity implements
                // OneNumberDialogListener; the raw text and the parsed value are both passed.
                activity.onOneNumberDialogClick(requestCode,
                        inputField.getText().toString(), value);
                this.dismiss();
            } else {
                // tell the user the accepted range
                String msg = getActivity().getString(R.string.input_value_between);
                // The message holds 991 and 992 where the bounds go; Double.toString writes them
                // with a decimal, so a minimum of 30 appears as 30.0.
                msg = msg.replace("991", Double.toString(this.minValue));
                msg = msg.replace("992", Double.toString(this.maxValue));
                AppUtil.showToast(getActivity(), msg);
            }
            result = true;
        }
        return result;
    }
}
