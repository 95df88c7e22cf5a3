/*
 * Maps one app food-diary Reading into HealthVault dietary-intake data, and fetches such entries
 * back. The constructor pulls name, serving, meal, every nutrient and a source server type out of
 * numbered Reading accessors, converting numeric text with AppUtil.stringToDouble. toXml writes
 * the dietary-intake XML, calling appendNutrient once per nutrient; the nutrient mass is written
 * in a kg element and scaled to g, mg or mcg for display. fetchFoodIntakes builds a full or
 * incremental GetThings request and parses the reply with DietaryIntakeMarshaller. The source
 * Reading is kept and returned unchanged by getSource.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.myfitnesscompanion.R;

import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

/**
 * This class is an abstraction for the HealthVault dietary intake data model.
 * It provides basic marshalling support to serialize objects to the request
 * stream, and to deserialize them from the response stream.
 *
 */
public final class FoodIntakeRecord
{
	/**
	 * Sent as the type-id in both request filters of fetchFoodIntakes.
	 */
	public static String foodTypeId = "089646a6-7e25-4495-ad15-3e28d4c1a71d";
	
	// Converted values
	private Reading source;
	/**
	 * Holds the trimmed food name, while foodName keeps the same text untrimmed for the XML
	 * food-item.
	 */
	private String description;
	private String foodName;
	private String servingSize;
	/**
	 * Parsed from text; it is written into servings-consumed as a plain double, with no rounding.
	 */
	private double servingsConsumed;
	private String mealName;
	private String mealCode;
	/**
	 * Written twice in toXml, as calories and as the display value, with no rounding or scaling.
	 */
	private double calories;
	/**
	 * Each mass field is written as kilograms and multiplied up for display. For example, totalFat
	 * 0.012 gives a kg element of 0.012 and a display of 12 g.
	 */
	private double totalFat;
	private double saturatedFat;
	private double transFat;
	private double monounsaturatedFat;
	private double polyunsaturatedFat;
	private double protein;
	private double carbohydrates;
	private double dietaryFiber;
	private double sugars;
	private double sodium;
	private double cholesterol;
	/**
	 * For calcium, iron, vitaminA and vitaminC, toXml reads the stored number as a percentage when
	 * serverType is 1, and as kilograms otherwise.
	 */
	private double calcium;
	private double iron;
	private double magnesium;
	private double phosphorus;
	private double potassium;
	private double zinc;
	private double vitaminA; // Vit A RAE
	private double vitaminE;
	private double vitaminD;
	private double vitaminC;
	private double thiamin;
	private double riboflavin;
	private double niacin;
	private double vitaminB6;
	private double folate;
	private double vitaminB12;
	private double vitaminK;
	private String note;
	private String tags;
	/**
	 * 1, 2 or 3 according to the server name in the Reading's answer1; any unmatched name leaves
	 * it at 2.
	 */
	private int serverType;

	private Calendar date;

	/**
	 * getReading17 and getAnswer1 must not return null, because trim and equalsIgnoreCase are
	 * called on their results. Numeric fields depend on stringToDouble's handling of empty or
	 * malformed text.
	 */
	public FoodIntakeRecord(Context context, Reading oReading)
	{
		source = oReading;
		this.date = oReading.getDateTime();
		this.description = oReading.getReading17().trim();
		this.foodName = oReading.getReading17();
		this.servingSize = oReading.getAnswer4();
		this.servingsConsumed = AppUtil.stringToDouble(oReading.getAnswer6());

		// Looks up the display name for the meal in a string array, using the same category index
		// that selects mealCode below.
		this.mealName = AppUtil.getArrayItem(context, R.array.category_food_type, oReading.getCategory());

		// Category 1 to 4 maps to B, L, D and S; 0, negatives and anything above 4 become U.
		int mealIndex = oReading.getCategory();

		// Code for the dietary-intake-meals vocabulary
		if (mealIndex == 1)
			this.mealCode = "B";
		else if (mealIndex == 2)
			this.mealCode = "L";
		else if (mealIndex == 3)
			this.mealCode = "D";
		else if (mealIndex == 4)
			this.mealCode = "S";
		else
			this.mealCode = "U";

		this.calories = AppUtil.stringToDouble(oReading.getReading2());
		this.totalFat = AppUtil.stringToDouble(oReading.getReading3());
		this.saturatedFat = AppUtil.stringToDouble(oReading.getReading5());
		this.transFat = AppUtil.stringToDouble(oReading.getQuestion4());
		this.monounsaturatedFat = AppUtil.stringToDouble(oReading.getReading7());
		this.polyunsaturatedFat = AppUtil.stringToDouble(oReading.getReading6());
		this.protein = AppUtil.stringToDouble(oReading.getReading4());
		this.carbohydrates = AppUtil.stringToDouble(oReading.getReading1());
		this.dietaryFiber = AppUtil.stringToDouble(oReading.getReading11());
		this.sugars = AppUtil.stringToDouble(oReading.getReading12());
		this.sodium = AppUtil.stringToDouble(oReading.getReading9());
		this.cholesterol = AppUtil.stringToDouble(oReading.getReading8());
		this.calcium = AppUtil.stringToDouble(oReading.getReading15());
		this.iron = AppUtil.stringToDouble(oReading.getReading16());
		this.magnesium = AppUtil.stringToDouble(oReading.getQuestion12());
		this.phosphorus = AppUtil.stringToDouble(oReading.getQuestion13());
		this.potassium = AppUtil.stringToDouble(oReading.getReading10());
		this.zinc = AppUtil.stringToDouble(oReading.getQuestion14());
		this.vitaminA = AppUtil.stringToDouble(oReading.getReading13());
		this.vitaminE = AppUtil.stringToDouble(oReading.getQuestion5());
		this.vitaminD = AppUtil.stringToDouble(oReading.getQuestion7());
		this.vitaminC = AppUtil.stringToDouble(oReading.getReading14());
		this.thiamin = AppUtil.stringToDouble(oReading.getQuestion8());
		this.riboflavin = AppUtil.stringToDouble(oReading.getQuestion9());
		this.niacin = AppUtil.stringToDouble(oReading.getQuestion10());
		this.vitaminB6 = AppUtil.stringToDouble(oReading.getQuestion11());
		this.folate = AppUtil.stringToDouble(oReading.getQuestion1());
		this.vitaminB12 = AppUtil.stringToDouble(oReading.getQuestion2());
		this.vitaminK = AppUtil.stringToDouble(oReading.getQuestion3());
		this.note = oReading.getNote();
		// Joins the server name and the untrimmed food name with a newline; toXml sanitizes the
		// result before writing it.
		this.tags = oReading.getAnswer1()+"\n"+oReading.getReading17();
		
		// Defaults to 2, so a name matching none of the three server strings is treated the same
		// as the HealthVault one; matching ignores case.
		this.serverType = 2;
		if (oReading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_fatsecret)))
			this.serverType = 1;
		else if (oReading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_microsoft_healthvault)))
			this.serverType = 2;
		else if (oReading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_fitbit)))
			this.serverType = 3;
	}

	/**
	 * Writes nothing when value is exactly 0, but negative values are written. units also fills
	 * units-code, and the display value goes through roundTwoDecimals. It returns the same builder
	 * so calls could chain, though toXml ignores the return value.
	 */
	private static StringBuilder appendNutrient(StringBuilder builder, String type, String units, double value, double valueDisplay)
	{
		if (value != 0) {
			builder.append("<" + type + ">");
			builder.append("<kg>");
			builder.append(value);
			builder.append("</kg>");
			builder.append("<display units=\"" + units + "\" units-code=\"" + units + "\">");
			builder.append(AppUtil.roundTwoDecimals(valueDisplay));
			builder.append("</display>");
			builder.append("</" + type + ">");
		}

		return builder;
	}

	/**
	 * Executes a request to download Food Intakes from HealthVault.
	 * @return The entries read from the response.
	 */
	public static List<FoodIntakeRecord> fetchFoodIntakes(Context context, HealthVaultService service,
		Record record, boolean inProgress)
	{
		// Scoped to the person and record ids of the given Record.
		SimpleRequestTemplate template = new SimpleRequestTemplate(service.getConnection(),
				record.getPersonId(), record.getId());

		String xmlFilter = "";
		// A full pull has no date bound and is capped at 240 items; an incremental pull asks only
		// for things updated since the stored last-sync time.
		if (inProgress)
		{
			xmlFilter = "<info><group max=\"240\"><filter><type-id>" + foodTypeId + "</type-id>"
				+ "</filter><format><section>core</section><xml/></format></group></info>";
		}
		else
		{
			// The sync time for food entries is kept under its own key, apart from the cholesterol
			// one, so the two kinds sync independently.
			String lastSync = AppUtil.getStoredIsoDate(context, "com.talmeria.food.hv.last.sync");

			xmlFilter = "<info><group><filter><type-id>" + foodTypeId +
				"</type-id><updated-date-min>" + lastSync +
				"</updated-date-min></filter><format><section>core</section><xml/></format></group></info>";
		}

		Request request = new Request();
		request.setMethodName("GetThings");
		request.setInfo(xmlFilter);

		// The cast is unchecked and relies on the marshaller returning FoodIntakeRecord elements;
		// here the context is passed first and inProgress second.
		return (List<FoodIntakeRecord>) template.makeRequest(request, new DietaryIntakeMarshaller(context, inProgress));
	}

	public final String toXml()
	{
		// Requires a non-null date; the month is written one-based, so March, stored as 2, prints
		// as 3.
		StringBuilder builder = new StringBuilder(256);
		builder.append("<dietary-intake>")
			.append("<food-item><text>").append(AppUtil.sanitizeText(foodName)).append("</text></food-item>")
			.append("<serving-size><text>").append(AppUtil.sanitizeText(servingSize)).append("</text></serving-size>")
			.append("<servings-consumed>").append(servingsConsumed).append("</servings-consumed>")

			.append("<meal><text>").append(AppUtil.sanitizeText(mealName)).append("</text>")
			.append("<code><value>").append(mealCode).append("</value><family>wc</family>")
			.append("<type>dietary-intake-meals</type>")
			.append("\t</code></meal>")

			.append("<when><date><y>").append(date.get(Calendar.YEAR)).append("</y>")
			.append("<m>").append(date.get(Calendar.MONTH)+1).append("</m>")
			.append("<d>").append(date.get(Calendar.DAY_OF_MONTH)).append("</d></date>")
			.append("<time><h>").append(date.get(Calendar.HOUR_OF_DAY)).append("</h>")
			.append("<m>").append(date.get(Calendar.MINUTE)).append("</m>")
			.append("<s>").append(date.get(Calendar.SECOND)).append("</s></time></when>")

			.append("<energy><calories>").append(calories).append("</calories>")
			.append("<display units=\"cal\" units-code=\"cal\">").append(calories).append("</display></energy>");

		// Each gram nutrient multiplies its kg value by 1000 for display. Because Double.toString
		// prints small values in scientific notation, the kg element can look like 5.0E-4.
		appendNutrient(builder, "total-fat", "g", totalFat , totalFat*1000);
		appendNutrient(builder, "saturated-fat", "g", saturatedFat, saturatedFat*1000);
		appendNutrient(builder, "trans-fat", "g", transFat, transFat*1000);
		appendNutrient(builder, "monounsaturated-fat", "g", monounsaturatedFat, monounsaturatedFat*1000);
		appendNutrient(builder, "polyunsaturated-fat", "g", polyunsaturatedFat, polyunsaturatedFat*1000);
		appendNutrient(builder, "protein", "g", protein, protein*1000);
		appendNutrient(builder, "carbohydrates", "g",carbohydrates, carbohydrates*1000);
		appendNutrient(builder, "dietary-fiber", "g", dietaryFiber, dietaryFiber*1000);
		appendNutrient(builder, "sugars", "g", sugars, sugars*1000);
		// Milligram nutrients scale by 1000000, so sodium 0.0005 kg is written as 5.0E-4 in kg and
		// shown as 500 mg.
		appendNutrient(builder, "sodium", "mg", sodium, sodium*1000000);
		appendNutrient(builder, "cholesterol", "mg", cholesterol, cholesterol*1000000);
		// When serverType is 1, the stored number is the display percentage itself and the kg
		// value is that number divided by 1000000. For example, calcium 20 writes a kg value of
		// 2.0E-5 and a display of 20 %; otherwise 0.0003 kg displays as 300 mg.
		appendNutrient(builder, "calcium", (serverType==1) ? "%" : "mg", (serverType==1) ? (calcium/1000000) : calcium, (serverType==1) ? calcium : calcium*1000000);
		appendNutrient(builder, "iron", (serverType==1) ? "%" : "mg", (serverType==1) ? (iron/1000000) : iron, (serverType==1) ? iron : iron*1000000);
		appendNutrient(builder, "magnesium", "mg", magnesium, magnesium*1000000);
		appendNutrient(builder, "phosphorus", "mg", phosphorus, phosphorus*1000000);
		appendNutrient(builder, "potassium", "mg", potassium, potassium*1000000);
		appendNutrient(builder, "zinc", "mg", zinc, zinc*1000000);
		// Microgram nutrients scale by 1000000000, so 0.0000009 kg gives roughly 900 before
		// roundTwoDecimals settles it at 900 mcg.
		appendNutrient(builder, "vitamin-A-RAE", (serverType==1) ? "%" : "mcg", (serverType==1) ? (vitaminA/1000000) : vitaminA, (serverType==1) ? vitaminA : vitaminA*1000000000);
		appendNutrient(builder, "vitamin-E", "mg", vitaminE, vitaminE*1000000);
		appendNutrient(builder, "vitamin-D", "mcg", vitaminD, vitaminD*1000000000);
		appendNutrient(builder, "vitamin-C", (serverType==1) ? "%" : "mg", (serverType==1) ? (vitaminC/1000000) : vitaminC, (serverType==1) ? vitaminC : vitaminC*1000000);
		appendNutrient(builder, "thiamin", "mg", thiamin, thiamin*1000000);
		appendNutrient(builder, "riboflavin", "mg", riboflavin, riboflavin*1000000);
		appendNutrient(builder, "niacin", "mg", niacin, niacin*1000000);
		appendNutrient(builder, "vitamin-B-6", "mg", vitaminB6, vitaminB6*1000000);
		appendNutrient(builder, "folate-DFE", "mcg", folate, folate*1000000000);
		appendNutrient(builder, "vitamin-B-12", "mcg", vitaminB12, vitaminB12*1000000000);
		appendNutrient(builder, "vitamin-K", "mcg", vitaminK, vitaminK*1000000000);
	
		// The common block is a sibling placed after the closing dietary-intake tag; note and tags
		// are sanitized, while mealCode and the numbers are written as they are.
		builder.append("</dietary-intake>")
			.append("<common><note>").append(AppUtil.sanitizeText(note)).append("</note><tags>").append(AppUtil.sanitizeText(tags)).append("</tags></common>");
			
		return builder.toString();
	}

	/**
	 * @return the description
	 */
	public final String getDescription()
	{
		return description;
	}

	/**
	 * @return the date
	 */
	public final Calendar getDate()
	{
		return date;
	}

	/**
	 * @return the source reading
	 */
	public final Reading getSource()
	{
		// Returns the very Reading instance passed to the constructor, not a copy.
		return source;
	}
}
