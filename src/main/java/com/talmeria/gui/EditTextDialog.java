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

/**
 * A dialog showing a single edittext, whose text is handed back to the
 * activity (which implements EditDialogListener).
*/
@SuppressLint("ValidFragment")
public final class EditTextDialog extends DialogFragment implements
        OnEditorActionListener {

    /** The edit text field. */
    private EditText editText;

    /** The title of the dialog. */
    private String title;

    /** For differentiating multiple calls to the dialog. */
    private int requestCode;

    /** The text to display before the user starts editing. */
    private String initialText;

    /**
     * Constructor.
     *
     * @param code For differentiating multiple calls to the dialog.
     * @param dialogTitle The title of the dialog.
     * @param initText The text to display before the user starts editing.
     */
    public EditTextDialog(int code, String dialogTitle, String initText) {
        requestCode = code;
        title = dialogTitle;
        initialText = initText;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", code);
        arguments.putString("title", dialogTitle);
        arguments.putString("initialText", initText);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public EditTextDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        title = getArguments().getString("title");
        initialText = getArguments().getString("initialText");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit, container);

        editText = (EditText) view.findViewById(R.id.fragment_edittext);
        editText.setText(initialText);
        editText.requestFocus();
        editText.setOnEditorActionListener(this);
        // Outside taps are ignored, so a stray tap cannot close the dialog without reporting the
        // text.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(title);

        // show keyboard
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;
    }

    /**
     * Fires on the Done action or on any key event delivered with the action, such as Enter; other
     * actions return false and get the default handling.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {

            // return input text back to activity through the implemented listener
            EditDialogListener activity = (EditDialogListener) getActivity();
            // The cast above throws ClassCastException unless the host activity implements
            // EditDialogListener.
            activity.onFinishEditDialog(requestCode, editText.getText().toString());
            // Dismissed only after the listener has returned; returning true consumes the editor
            // action.
            this.dismiss();
            return true;
        }
        return false;
    }
}
