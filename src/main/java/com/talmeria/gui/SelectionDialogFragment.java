/*
 * Shows a single-choice list whose rows carry icons and reports the tapped row to the host
 * activity. The constructor stores its inputs and mirrors them into the arguments, which onCreate
 * reads back so a framework-created instance gets the same state. onAttach, which the framework
 * calls before onCreate, binds the activity as an ImageSelectionListener, and onCreateDialog picks
 * the row adapter from selectionType. A tap reports the request code and row index, then dismisses
 * the dialog.
 */
package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.myfitnesscompanion.R;

@SuppressLint("ValidFragment")
public final class SelectionDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    private int requestCode;
    private Context context;
    private String title;
    private int selectionType; //determines icon type
    private int selectedIndex;
    private ImageSelectionListener listener;

    /**
     * The context is not put in the arguments; onCreate replaces it with the host activity
     * whichever constructor was used.
     */
    public SelectionDialogFragment(int code, Context cont, String dialogTitle, int type, int selected) {
        requestCode = code;
        context = cont;
        title = dialogTitle;
        selectionType = type;
        selectedIndex = selected;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", code);
        arguments.putString("title", dialogTitle);
        arguments.putInt("selectionType", type);
        arguments.putInt("selectedIndex", selected);
        setArguments(arguments);
    }

    /**
     * For the framework, which re-creates the dialog after a rotation or a restart of the
     * process; onCreate then takes the state back from the arguments.
     */
    public SelectionDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getArguments().getInt("requestCode");
        // the context is the activity the dialog is shown in
        context = getActivity();
        title = getArguments().getString("title");
        selectionType = getArguments().getInt("selectionType");
        selectedIndex = getArguments().getInt("selectedIndex");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with its own name in the
            // message.
            listener = (ImageSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SelectionDialogListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        // The listener gets the tapped row's index, so tapping the third row reports 2.
        listener.onSelectImageDialogClick(requestCode, position);
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Dialog title
        builder.setTitle(title);

        // Adapters that insert an icon into each row
        ArrayAdapter<String> adapter = null;
        // Types 12 and 17 share the stool rows and 15 uses the food rows; any other type leaves
        // adapter null.
        switch (selectionType) {
        case 12:
        case 17:
            // stool selections
            adapter = new StoolTypeAdapter(this, context,
                getResources().getStringArray(R.array.category_stool_consistency));
            break;
        case 15:
            // food selection
            adapter = new FoodTypeAdapter(this, context,
                getResources().getStringArray(R.array.category_food_servingsize));
            break;
        default:
            break;
        }

        // selectedIndex is the row checked when the dialog opens; with no buttons added, each row
        // tap calls onClick.
        builder.setSingleChoiceItems(adapter, selectedIndex, this);
        return builder.create();
    }
}
