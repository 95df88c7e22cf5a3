/*
 * Mutable holder for one exercise entry built by FatSecretApi.getExerciseEntries. Its id is the
 * requested date with the reply's exercise id appended, and its date is the date that was
 * requested rather than one read from the reply.
 */
package com.talmeria.fatsecret;

public final class ExerciseEntry {
	private String id;
	private String name;
	private int date;
	private double calories;
	private int minutes;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setCalories(double calories) {
		this.calories = calories;
	}

	public double getCalories() {
		return this.calories;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public int getDate() {
		return this.date;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getMinutes() {
		return this.minutes;
	}
}
