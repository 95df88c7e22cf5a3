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
 * Custom ArrayAdapter class, inserting the food icons into each rows.
 * Used in the single item selection dialog.
 *
 */
final class FoodTypeAdapter extends ArrayAdapter<String> {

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
     * @param insertItems The strings to show in each row.
     */
    public FoodTypeAdapter(SelectionDialogFragment frag, Context context, String[] insertItems) {
        // The same array goes to the superclass, so the row count follows its length, and is kept
        // for the row text.
        super(context, R.layout.icon_list_row, insertItems);
        dialog = frag;
        inflater = LayoutInflater.from(context);
        items = insertItems;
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
        // Inflated with attachToRoot false, so the row takes the list's layout params but is
        // returned unattached.
        View row = inflater.inflate(R.layout.icon_list_row, parent, false);

        // Text
        TextView t = (TextView) row.findViewById(R.id.icon_list_row_text);
        // Text and icon both come from position, so the serving size array order must match the
        // icon order below.
        t.setText(items[position]);

        // Icon
        ImageView i = (ImageView) row.findViewById(R.id.icon_list_row_icon);
        // Positions 0 to 10 use food_type0 to food_type10, 11 to 14 the drink icons, and 15 to 22
        // resume at food_type11, so position 15 shows food_type11. Rows past 22 keep the layout's
        // own image.
        switch (position) {
        case 0:
            i.setImageResource(R.drawable.food_type0);
            break;
        case 1:
            i.setImageResource(R.drawable.food_type1);
           break;
        case 2:
            i.setImageResource(R.drawable.food_type2);
            break;
        case 3:
            i.setImageResource(R.drawable.food_type3);
            break;
        case 4:
            i.setImageResource(R.drawable.food_type4);
            break;
        case 5:
            i.setImageResource(R.drawable.food_type5);
            break;
        case 6:
            i.setImageResource(R.drawable.food_type6);
            break;
        case 7:
            i.setImageResource(R.drawable.food_type7);
            break;
        case 8:
            i.setImageResource(R.drawable.food_type8);
            break;
        case 9:
            i.setImageResource(R.drawable.food_type9);
            break;
        case 10:
            i.setImageResource(R.drawable.food_type10);
            break;
        case 11:
            i.setImageResource(R.drawable.food_type_drink1);
            break;
        case 12:
            i.setImageResource(R.drawable.food_type_drink2);
            break;
        case 13:
            i.setImageResource(R.drawable.food_type_drink3);
            break;
        case 14:
            i.setImageResource(R.drawable.food_type_drink4);
            break;
        case 15:
            i.setImageResource(R.drawable.food_type11);
            break;
        case 16:
            i.setImageResource(R.drawable.food_type12);
            break;
        case 17:
            i.setImageResource(R.drawable.food_type13);
            break;
        case 18:
            i.setImageResource(R.drawable.food_type14);
            break;
        case 19:
            i.setImageResource(R.drawable.food_type15);
            break;
        case 20:
            i.setImageResource(R.drawable.food_type16);
            break;
        case 21:
            i.setImageResource(R.drawable.food_type17);
            break;
        case 22:
            i.setImageResource(R.drawable.food_type18);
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
