/*
 * Starts PremiumAdvantages with an explicit intent built on the Exercise context; no extras are
 * passed and no result comes back.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.activity.premium.PremiumAdvantages;

/**
 * Click handler that opens the premium advantages screen from the exercise activity.
 */
final class AdClickListener implements android.view.View.OnClickListener {

final Exercise exercise;

AdClickListener(Exercise exercise) {
this.exercise = exercise;
}

@Override
public final void onClick(View view) {
exercise.startActivity(new Intent(exercise, PremiumAdvantages.class));
}
}
