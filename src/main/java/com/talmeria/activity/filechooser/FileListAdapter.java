/*
 * Backs the chooser's ListView with a list of FileEntry rows and draws each row with the
 * filechooser layout: the name in one TextView and the type label in the other. The list is held
 * by the ArrayAdapter superclass and also in items. getItemAt, getItem and getView all read items
 * directly, so they work on the same list object the caller passed in.
 */
package com.talmeria.activity.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import java.util.List;

/**
 * Array adapter to hold all directories and files
 * 
 */
public final class FileListAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    private List<FileEntry> items;


    /**
     * Constructs the list adapter for holding the directories
     * 
     * @param context
     *            the application context
     */
    public FileListAdapter(final Context context,final List<FileEntry> directoryList) {
        // The same layout id goes to the superclass and is kept in layoutResId for getView's own
        // inflation.
        super(context, R.layout.filechooser, directoryList);

        this.context = context;
        this.layoutResId = R.layout.filechooser;
        items = directoryList;
    }

    /**
     * Returns the directory from the specified position of the array adapter
     * 
     */
    public FileEntry getItemAt(final int position) {

        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(final int position) {

        // Routes the superclass lookup through items, so getItem and getItemAt return the same
        // FileEntry.
        return getItemAt(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // A recycled row handed back by the ListView is reused as is, and only its texts are
        // rewritten.
        View view = convertView;

        // inflate view if not provided
        if (view == null) {

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The row is inflated without a parent, so the layout root's own layout parameters are
            // not applied against the list.
            view = inflater.inflate(layoutResId, null);
        }

        // get the directory-entry that will be displayed
        final FileEntry directoryEntry = items.get(position);

        // check if directoryEntry is not null
        if (directoryEntry != null) {

            // Either view may be missing from the layout; each is filled only if it is found.
            final TextView nameView = (TextView) view.findViewById(R.id.filechooser_TextView01);
            final TextView typeView = (TextView) view.findViewById(R.id.filechooser_TextView02);

            // set the name
            if (nameView != null) {

                nameView.setText(directoryEntry.getName());
            }

            // set the type
            if (typeView != null) {

                typeView.setText(directoryEntry.getType());
            }

        }

        return view;
    }
}
