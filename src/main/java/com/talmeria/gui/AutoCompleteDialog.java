package com.talmeria.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a single edit field and optional completion text.
 */
@SuppressLint("ValidFragment")
public final class AutoCompleteDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener
{
	private String title;
	private String initialText;
	private AutoCompleteTextView autoCompleteView;
	private List<String> suggestions;
	/**
	 * Handed back to the activity so it can tell which request the result belongs to.
	 */
	private int requestId;
	/**
	 * The activity the dialog is shown in; used for the suggestion adapter and to reach the
	 * input method manager.
	 */
	private Context context;

	@SuppressLint("ValidFragment")
	public AutoCompleteDialog(int requestId, Context context, String title, String initialText, List<String> suggestions)
	{
		// All state comes in through this constructor. The arguments keep it for onCreate, and
		// the context is the activity the dialog is shown in.
		this.requestId = requestId;
		this.context = context;
		this.title = title;
		this.initialText = initialText;
		this.suggestions = suggestions;
		Bundle arguments = new Bundle();
		arguments.putInt("requestId", requestId);
		arguments.putString("title", title);
		arguments.putString("initialText", initialText);
		arguments.putStringArrayList("suggestions", new ArrayList<String>(suggestions));
		setArguments(arguments);
	}

	/**
	 * For the framework, which re-creates the dialog after a rotation or a restart of the
	 * process; onCreate then takes the state back from the arguments.
	 */
	public AutoCompleteDialog()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestId = getArguments().getInt("requestId");
		this.context = getActivity();
		this.title = getArguments().getString("title");
		this.initialText = getArguments().getString("initialText");
		this.suggestions = getArguments().getStringArrayList("suggestions");
	}

	/**
	 * Reopen software keyboard.
	 */
	@Override
	public final void onClick(View view) 
	{
	    InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Shows the keyboard again when the field is tapped.
	    imm.showSoftInput(this.autoCompleteView, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Put dialog on top of screen.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Overrides the visible state set above with always-visible.
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE; 
		// Horizontal offset in pixels applied to the window position given by the gravity set
		// above.
		params.x = 200;

		// Adapter holding the suggestions.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, android.R.layout.select_dialog_item, this.suggestions);
		
		View view = inflater.inflate(R.layout.fragment_edit_autocomplete, container);
		
	    // The layout must hold an InstantAutoComplete at this id, or the cast throws.
	    this.autoCompleteView = (InstantAutoComplete) view.findViewById(R.id.fragment_edit_autocomplete_textview);
	    this.autoCompleteView.setAdapter(adapter);
		this.autoCompleteView.setText(this.initialText);		
		this.autoCompleteView.requestFocus();
		this.autoCompleteView.setOnEditorActionListener(this);
		this.autoCompleteView.setOnClickListener(this);
		this.autoCompleteView.setOnItemClickListener(this);
		
		// Touching outside does not close the dialog; it ends through onEditorAction.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(this.title);

		return view;
	}

	/** 
	 * Notify listener when edit action is finished. 
	 */
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
        boolean handled = false;

		// Done action or a key event?
		if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) 
        {
        	// The hosting activity must implement AutoCompleteDialogListener, or this cast throws
        	// ClassCastException.
        	AutoCompleteDialogListener listener = (AutoCompleteDialogListener) getActivity();
            // The text is passed untrimmed and may be empty.
            listener.onFinishAutoCompleteDialog(this.requestId, this.autoCompleteView.getText().toString());
            this.dismiss();
            handled = true;
        }
        
        return handled;
	}

	/**
	 * Reopen software keyboard after an item was clicked.
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	    InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(this.autoCompleteView, InputMethodManager.SHOW_IMPLICIT);
	}
}
