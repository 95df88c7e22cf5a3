/*
 * Shows the given strings as a plain single-choice list and reports the tapped index to the host
 * activity. The constructor mirrors its inputs into the arguments, and onCreate reads them back so
 * a framework-created instance shows the same list and checked row. onAttach binds the activity as
 * a SingleChoiceListener before onCreateDialog builds the list with this fragment as click
 * handler.
 */
package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

@SuppressLint("ValidFragment")
public final class SingleChoiceDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    private int requestCode;
    private String title;
    private String[] items;
    private int selectedIndex;
    private SingleChoiceListener listener;

    public SingleChoiceDialogFragment(int code, String dialogTitle, String[] dropDownItems,
    int index) {
        requestCode = code;
        title = dialogTitle;
        items = dropDownItems;
        selectedIndex = index;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", code);
        arguments.putString("title", dialogTitle);
        arguments.putStringArray("items", dropDownItems);
        arguments.putInt("selectedIndex", index);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public SingleChoiceDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        title = getArguments().getString("title");
        items = getArguments().getStringArray("items");
        selectedIndex = getArguments().getInt("selectedIndex");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks SingleChoiceListener fails here, the message carrying the
            // activity's name.
            listener = (SingleChoiceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SelectionDialogListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        // The listener gets which, the tapped index: a tap on the first row reports 0.
        listener.onSelectDialogClick(requestCode, which);
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Dialog title
        builder.setTitle(title);

        // Uses the plain string list rather than an icon adapter; selectedIndex marks the
        // pre-checked row.
        builder.setSingleChoiceItems(items, selectedIndex, this);
        return builder.create();
    }
}
