package com.talmeria.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.myfitnesscompanion.R;

/**
 * Custom ArrayAdapter class, inserting the stool icons into each rows.
 * Used in the single item selection dialog.
 */
final class StoolTypeAdapter extends ArrayAdapter<String> {

    /** The selection dialog itself. */
    final SelectionDialogFragment dialog;

    /** The inflater to use for creating the rows. */
    private LayoutInflater inflater;

    /** The strings to show in each row. */
    private String[] items;

    /**
     * Constructor.
     *
     * @param frag The selection dialog itself.
     * @param context The context to which to attach the inflater.
     * @param stoolStrings The strings to show in each row.
     */
    public StoolTypeAdapter(SelectionDialogFragment frag, Context context, String[] stoolStrings) {
        // The same array sets the row count in the superclass and is kept for the row text.
        super(context, R.layout.icon_list_row, stoolStrings);
        dialog = frag;
        inflater = LayoutInflater.from(context);
        items = stoolStrings;
    }

    /**
     * Create an inflated view
     * for one of the rows of the given layout.
     *
     * @param position The position of the row in the list.
     * @param parent The list this row is added to.
     * @return The inflated view.
     */
    private View createRowView(int position, ViewGroup parent) {
        // Inflated unattached so the list can add the row itself.
        View row = inflater.inflate(R.layout.icon_list_row, parent, false);

        // Text
        TextView t = (TextView) row.findViewById(R.id.icon_list_row_text);
        t.setText(items[position]);

        // Icon
        ImageView i = (ImageView) row.findViewById(R.id.icon_list_row_icon);
        // Icons are numbered from 1, so position 0 shows stool_type1 and position 6 shows
        // stool_type7; rows past 6 keep the layout's own image.
        switch (position) {
        case 0:
            i.setImageResource(R.drawable.stool_type1);
            break;
        case 1:
            i.setImageResource(R.drawable.stool_type2);
           break;
        case 2:
            i.setImageResource(R.drawable.stool_type3);
            break;
        case 3:
            i.setImageResource(R.drawable.stool_type4);
            break;
        case 4:
            i.setImageResource(R.drawable.stool_type5);
            break;
        case 5:
            i.setImageResource(R.drawable.stool_type6);
            break;
        case 6:
            i.setImageResource(R.drawable.stool_type7);
            break;
        default:
            break;
        }
        return row;
    }

    /**
     * Both views ignore convertView and inflate a fresh row on every call.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // when the dropdown is clicked
        return createRowView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // when the dialog is built
        return createRowView(position, parent);
    }
}
