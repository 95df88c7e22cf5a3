package com.talmeria.data;

/**
 * One food diary entry of an import (HealthVault dietary intake, FatSecret food entries): a food
 * Reading (monitor 15) whose nutrients, name, serving and server sit in the Reading's columns.
 * The FatSecret values below have no column; they are read while the entry is turned into a
 * stored Reading and are not kept. No parser of the code fills them, so they keep their defaults.
 */
public final class FoodEntry extends Reading {
	private String brand = "";
	private double servingWeight;
	private int unitType;
	private double caloriesFromFat;

	public final String getBrand() {
		return this.brand;
	}

	public final double getServingWeight() {
		return this.servingWeight;
	}

	public final int getUnitType() {
		return this.unitType;
	}

	public final double getCaloriesFromFat() {
		return this.caloriesFromFat;
	}
}
