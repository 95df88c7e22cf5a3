package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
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
 * A dialog showing three number fields.
*/
@SuppressLint("ValidFragment")
public final class ThreeNumberDialog extends DialogFragment implements
        OnEditorActionListener {

    /** The title of the dialog. */
    private String title;

    /**
     * Package-private so FirstFieldWatcher and SecondFieldWatcher can read them and move focus.
     */
    EditText field1;
    EditText field2;
    EditText field3;
    private TextView label1;
    private TextView label2;
    private TextView label3;

    /**
     * Needs at least three entries, one per label; fewer throws ArrayIndexOutOfBoundsException
     * when the view is built.
     */
    private String[] labels;

    /** For differentiating multiple calls to the dialog. */
    private int requestCode;

    /** The starting values. */
    private double value1;
    private double value2;
    private double value3;

    /**
     * Constructor.
     *
     * @param code For differentiating multiple calls to the dialog.
     * @param dialogTitle The title of the dialog.
     * @param dialogLabels The labels of the dialog.
     * @param initValue1 The starting value of the first field.
     * @param initValue2 The starting value of the second field.
     * @param initValue3 The starting value of the third field.
     */
    public ThreeNumberDialog(int code, String dialogTitle, String[] dialogLabels,
            double initValue1, double initValue2, double initValue3) {
        requestCode = code;
        title = dialogTitle;
        labels = dialogLabels;
        value1 = initValue1;
        value2 = initValue2;
        value3 = initValue3;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", code);
        arguments.putString("title", dialogTitle);
        arguments.putStringArray("labels", dialogLabels);
        arguments.putDoubleArray("values", new double[] {initValue1, initValue2, initValue3});
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public ThreeNumberDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        title = getArguments().getString("title");
        labels = getArguments().getStringArray("labels");
        double[] values = getArguments().getDoubleArray("values");
        value1 = values[0];
        value2 = values[1];
        value3 = values[2];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_three_numberpicker, container);

        // Labels of the views
        label1 = (TextView) view.findViewById(R.id.fragment_item1_textview);
        label1.setText(labels[0]);
        label2 = (TextView) view.findViewById(R.id.fragment_item2_textview);
        label2.setText(labels[1]);
        label3 = (TextView) view.findViewById(R.id.fragment_item3_textview);
        label3.setText(labels[2]);

        // Values to edit
        field1 = (android.widget.EditText) view.findViewById(R.id.fragment_item1_edittext);
        // Starting values are rounded to whole numbers; zero or negative leave the field empty.
        field1.setText(value1 <= 0 ? "" : AppUtil.doubleToStringRounded(value1, 0));
        // Each field takes at most 3 characters; FirstFieldWatcher moves on as soon as the first
        // field reaches that cap.
        field1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        field1.setOnEditorActionListener(this);
        field2 = (android.widget.EditText) view.findViewById(R.id.fragment_item2_edittext);
        field2.setText(value2 <= 0 ? "" : AppUtil.doubleToStringRounded(value2, 0));
        field2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        field2.setOnEditorActionListener(this);
        field3 = (android.widget.EditText) view.findViewById(R.id.fragment_item3_edittext);
        field3.setText(value3 <= 0 ? "" : AppUtil.doubleToStringRounded(value3, 0));
        field3.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        field3.setOnEditorActionListener(this);

        // Move on to the next field if one number is filled in
        field1.addTextChangedListener(new FirstFieldWatcher(this));
        // The third field has no watcher, so focus stays there until Done or Enter.
        field2.addTextChangedListener(new SecondFieldWatcher(this));

        getDialog().setCanceledOnTouchOutside(false);

        // Title of the dialog
        getDialog().setTitle(title);

        // show keyboard
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;
    }

    /**
     * Done or a key event in any of the three fields reports all three at once; no field is
     * checked for a range.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean result = false;
        if (EditorInfo.IME_ACTION_DONE == actionId
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) { // the Enter press

            // read the inputs as numbers
            double number1 = AppUtil.stringToDouble(field1.getText().toString().trim());
            double number2 = AppUtil.stringToDouble(field2.getText().toString().trim());
            double number3 = AppUtil.stringToDouble(field3.getText().toString().trim());

            // Throws ClassCastException unless the host activity implements ThreeIntegersListener.
            ThreeIntegersListener activity = (ThreeIntegersListener) getActivity();
            // Each trimmed text goes along with its parsed number, in field order.
            activity.onThreeIntegersDialogClick(requestCode,
                    field1.getText().toString().trim(),
                    field2.getText().toString().trim(),
                    field3.getText().toString().trim(),
                    number1, number2, number3);
            this.dismiss();
            result = true;
        }
        return result;
    }
}
