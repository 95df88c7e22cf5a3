package com.talmeria.activity;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmeria.data.Reading;

//a view holder object
final class ReadingViewHolder {
    CheckBox checkBox;
    TextView dateText;
    TextView line1Text; //allow reuse of this text view in measurement row
    TextView line2Text; //allow reuse of this text view in measurement row
    TextView line3Text; //allow reuse of this text view in measurement row
    ImageView statusButton; //allow reuse of this image view
    Reading reading; //holds the reading
} //end of view holder model class
