package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.myfitnesscompanion.R;
import com.talmeria.util.AppUtil;

/**
 * A dialog showing an edittext next to a spinner, from which the user can
 * enter a number and pick one item.
*/
@SuppressLint("ValidFragment")
public final class NumberSpinnerDialog extends DialogFragment implements
        OnEditorActionListener {

    /** The edit text field. */
    private EditText editText;

    /** The dropdown selection field. */
    private Spinner spinner;

    /** The title of the dialog. */
    private String title;

    /** The items to show in the dropdown. */
    private String[] items;

    /** For differentiating multiple calls to the dialog. */
    private int requestCode;

    /** The number starting value. */
    private double value;

    /** The index starting value. */
    private int selectedIndex;

    /**
     * Constructor.
     *
     * @param code For differentiating multiple calls to the dialog.
     * @param dialogTitle The title of the dialog.
     * @param dropDownItems The items to show in the dropdown.
     * @param index The index starting value.
     * @param initValue The starting number value.
     */
    public NumberSpinnerDialog(int code, String dialogTitle, String[] dropDownItems,
            int index, double initValue) {
        requestCode = code;
        title = dialogTitle;
        items = dropDownItems;
        selectedIndex = index;
        value = initValue;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", code);
        arguments.putString("title", dialogTitle);
        arguments.putStringArray("items", dropDownItems);
        arguments.putInt("selectedIndex", index);
        arguments.putDouble("value", initValue);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public NumberSpinnerDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        title = getArguments().getString("title");
        items = getArguments().getStringArray("items");
        selectedIndex = getArguments().getInt("selectedIndex");
        value = getArguments().getDouble("value");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_number_one_select, container);

        // Value to edit
        editText = (EditText) view.findViewById(R.id.fragment_item1_edittext);
        // Zero or negative values leave the field empty; others are rounded to two decimals.
        editText.setText(value <= 0 ? "" : AppUtil.doubleToStringRounded(value, 2));
        editText.setOnEditorActionListener(this);
        Selection.setSelection(editText.getText(), editText.length()); // position cursor at end

        // Dropdown field
        spinner = (Spinner) view.findViewById(R.id.fragment_item1_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, items);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);

        getDialog().setCanceledOnTouchOutside(false);

        // Title displayed at the top of the dialog.
        getDialog().setTitle(title);

        // show keyboard
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view;
    }

    /**
     * Unlike NumberPickerDialog there is no range check: any parsed value is reported and the
     * dialog closes.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean result = false;

        // Only the done action or a key event matters
        if (EditorInfo.IME_ACTION_DONE == actionId
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {

            // return input text back to activity through the implemented listener
            double value = AppUtil.stringToDouble(editText.getText().toString().trim());
            // The local value above shadows the field, so the starting value stays unchanged; for
            // a plain ArrayAdapter the item id equals the row position.
            selectedIndex = (int) spinner.getSelectedItemId();

            // Throws ClassCastException unless the host activity implements NumberSpinnerListener.
            NumberSpinnerListener activity = (NumberSpinnerListener) getActivity();
            activity.onOneNumberOneSelectDialogClick(requestCode, value, selectedIndex);
            this.dismiss();

            result = true;
        }
        return result;
    }
}
