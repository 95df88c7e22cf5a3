package com.talmeria.data;

/**
 * One food diary entry of a HealthVault dietary-intake import: a food Reading (monitor 15) whose
 * nutrients, name, serving and server sit in the Reading's columns.
 */
public final class FoodEntry extends Reading {
}
