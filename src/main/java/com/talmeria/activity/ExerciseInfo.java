/*
 * Mutable holder for a title, value and unit string tied to one Exercise. Each string stays null
 * until its setter is called, and the exercise is fixed at construction.
 */
package com.talmeria.activity;

import com.talmeria.util.AppUtil;

final class ExerciseInfo {

private String title;
private String value;
private String unit;
final Exercise exercise;

private ExerciseInfo(Exercise exercise) {
this.exercise = exercise;
}

ExerciseInfo(Exercise exercise, byte ignored) {
this(exercise);
}

public final String getTitle() {
return title;
}

public final void setTitle(String title) {
this.title = title;
}

/**
 * Returns the title passed through AppUtil.stringToRoundedInt for display, while getTitle still
 * returns the raw stored text.
 */
public final String getDisplayTitle() {
return AppUtil.stringToRoundedInt(title);
}

public final void setValue(String value) {
this.value = value;
}

public final String getValue() {
return value;
}

public final void setUnit(String unit) {
this.unit = unit;
}

public final String getUnit() {
return unit;
}
}
