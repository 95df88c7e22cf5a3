/*
 * Holds one diary entry's identifiers, meal data and nutrient amounts as plain mutable fields that
 * a caller fills through setters and reads through getters. No value is checked or derived, so
 * each getter returns exactly what was last set, or the field's default. Five values have getters
 * but no setters and so always keep their defaults.
 */
package com.talmeria.fatsecret;

/**
 * One food diary entry as answered by FatSecret's food_entries.get. Brand, unit type, serving size,
 * serving weight and calories from fat are not in that answer and keep their defaults.
 */
public final class FoodEntry {
	/**
	 * String fields start as empty strings, so their getters return null only if a setter was
	 * given null.
	 */
	private String foodEntryId = "";
	private String foodEntryDescription = "";
	/**
	 * Stays 0 until setDate is called; the int is stored as given, with no check of its format.
	 */
	private int date;
	private String meal = "";
	private int foodId;
	private int servingId;
	private double numberOfUnits;
	private String foodEntryName = "";
	/**
	 * Nutrient amounts default to 0.0, so an amount never set reads the same as a real zero.
	 */
	private double calories;
	private double carbohydrate;
	private double protein;
	private double fat;
	private double saturatedFat;
	private double transFat;
	private double polyunsaturatedFat;
	private double monounsaturatedFat;
	private double cholesterol;
	private double sodium;
	private double potassium;
	private double fiber;
	private double vitaminA;
	private double vitaminC;
	private double calcium;
	private double iron;
	private double sugar;
	/**
	 * No setter exists for brand, unitType, servingSize, servingWeight or caloriesFromFat, so
	 * their getters always return "", 0 or 0.0.
	 */
	private String brand = "";
	private int unitType;
	private double servingSize;
	private double servingWeight;
	private double caloriesFromFat;

	/**
	 * Setters store the argument as is, with no null or range check.
	 */
	public void setFoodEntryId(String foodEntryId) {
		this.foodEntryId = foodEntryId;
	}

	public String getFoodEntryId() {
		return this.foodEntryId;
	}

	public void setFoodEntryDescription(String foodEntryDescription) {
		this.foodEntryDescription = foodEntryDescription;
	}

	public String getFoodEntryDescription() {
		return this.foodEntryDescription;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public int getDate() {
		return this.date;
	}

	public void setMeal(String meal) {
		this.meal = meal;
	}

	public void setFoodId(int foodId) {
		this.foodId = foodId;
	}

	public void setServingId(int servingId) {
		this.servingId = servingId;
	}

	public void setNumberOfUnits(double numberOfUnits) {
		this.numberOfUnits = numberOfUnits;
	}

	public void setFoodEntryName(String foodEntryName) {
		this.foodEntryName = foodEntryName;
	}

	public void setCalories(double calories) {
		this.calories = calories;
	}

	public double getCalories() {
		return this.calories;
	}

	public void setCarbohydrate(double carbohydrate) {
		this.carbohydrate = carbohydrate;
	}

	public double getCarbohydrate() {
		return this.carbohydrate;
	}

	public void setProtein(double protein) {
		this.protein = protein;
	}

	public double getProtein() {
		return this.protein;
	}

	public void setFat(double fat) {
		this.fat = fat;
	}

	public double getFat() {
		return this.fat;
	}

	public void setSaturatedFat(double saturatedFat) {
		this.saturatedFat = saturatedFat;
	}

	public double getSaturatedFat() {
		return this.saturatedFat;
	}

	public void setTransFat(double transFat) {
		this.transFat = transFat;
	}

	public double getTransFat() {
		return this.transFat;
	}

	public void setPolyunsaturatedFat(double polyunsaturatedFat) {
		this.polyunsaturatedFat = polyunsaturatedFat;
	}

	public void setMonounsaturatedFat(double monounsaturatedFat) {
		this.monounsaturatedFat = monounsaturatedFat;
	}

	public void setCholesterol(double cholesterol) {
		this.cholesterol = cholesterol;
	}

	public double getCholesterol() {
		return this.cholesterol;
	}

	public void setSodium(double sodium) {
		this.sodium = sodium;
	}

	public double getSodium() {
		return this.sodium;
	}

	public void setPotassium(double potassium) {
		this.potassium = potassium;
	}

	public double getPotassium() {
		return this.potassium;
	}

	public void setFiber(double fiber) {
		this.fiber = fiber;
	}

	public double getFiber() {
		return this.fiber;
	}

	public void setVitaminA(double vitaminA) {
		this.vitaminA = vitaminA;
	}

	public double getVitaminA() {
		return this.vitaminA;
	}

	public void setVitaminC(double vitaminC) {
		this.vitaminC = vitaminC;
	}

	public double getVitaminC() {
		return this.vitaminC;
	}

	public void setCalcium(double calcium) {
		this.calcium = calcium;
	}

	public double getCalcium() {
		return this.calcium;
	}

	public void setIron(double iron) {
		this.iron = iron;
	}

	public double getIron() {
		return this.iron;
	}

	public void setSugar(double sugar) {
		this.sugar = sugar;
	}

	public double getSugar() {
		return this.sugar;
	}

	/**
	 * Always "" because no code here assigns brand after its initializer.
	 */
	public String getBrand() {
		return this.brand;
	}

	public int getUnitType() {
		return this.unitType;
	}

	public double getServingSize() {
		return this.servingSize;
	}

	public double getServingWeight() {
		return this.servingWeight;
	}

	/**
	 * Always 0.0; it is not computed from fat or calories.
	 */
	public double getCaloriesFromFat() {
		return this.caloriesFromFat;
	}
}
