/*
 * Turns one locally stored medication reading into the XML of a HealthVault medication item, and
 * fetches such items back. The constructor copies fields from the Reading and maps its unit and
 * route indexes to display text and code values. When the DataStore holds a list item matching the
 * person and medication name, it also adds start, end and prescription details from that item.
 * toXml writes the fields as a medication element followed by a common element holding the note
 * and a server tag. fetchMedications sends a GetThings request for the medication type and passes
 * the response to PrescriptionMarshaller along with the context and the synchronize flag.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

/**
 * The {@link Medication} class represents a medication record stored in the HealthVault service.
 * 
 */
public final class Medication {

  /** The TypeId of medications. */
  public static String TYPE_ID = "30cafccc-047d-4288-94ef-643571f7919d";

  /**
   * These four dates are set only from a matching list item in the constructor. Left null, they
   * make toXml skip date-started, date-discontinued, the whole prescription block, or the
   * expiration.
   */
  private Calendar        dateDiscontinued;
  private Calendar        datePrescribed;
  private Calendar        dateStarted;
  private Calendar        prescriptionExpiration;
  private double          doseAmount;
  private double          strengthAmount;
  /**
   * These stay zero unless a matching list item supplies them, and toXml writes each one only when
   * it is above zero.
   */
  private int             daysSupply;
  private int             refills;
  private String          amountPrescribed;
  private String          doseDisplay;
  private String          doseUnit;
  private String          doseUnitCode;
  private String          frequency;
  private String          genericName;
  private String          indication;
  private String          instructions;
  private String          name;
  private String          prescribedCode;
  private String          prescribedText;
  private String          prescriberName;
  private String          routeCode;
  private String          routeText;
  private String          serverTag;
  private String          strengthDisplay;
  private String          strengthUnit;
  private String       	  strengthUnitCode;
  private String       	  note;
  private Reading     	  entry;
  private Calendar 	      startDate;

  
  /**
   * The entry must not be null, since every field is read from it. Its trimmed name also serves as
   * the key for the list-item lookup below.
   */
  public Medication(Context context, Reading entry) {
	  
	  this.entry			= entry;
	  this.startDate		= entry.getDateTime();
	  this.name			    = AppUtil.trimOrNull(entry.getReading18());        
	  this.genericName		= AppUtil.trimOrNull(entry.getAnswer11());        
	  // The amount is kept in a double, so doseDisplay shows a decimal: an amount of 2
	  // with unit "mg" gives "2.0 mg", and the <value> element later shows 2.0.
	  this.doseAmount		= AppUtil.stringToDouble(entry.getReading1());
	  // Each coded field reads the same position from two parallel arrays, one of texts and one of
	  // codes, so those arrays must keep the same order and length. For example, a unit1 of 2
	  // picks the third entry of both medication_dose and medication_dose_code. An index of -1
	  // gives empty strings for both.
	  this.doseUnit			= entry.getUnit1() == -1 ? "" : context.getResources().getStringArray(R.array.medication_dose)[entry.getUnit1()]; 
	  this.doseUnitCode		= entry.getUnit1() == -1 ? "" : context.getResources().getStringArray(R.array.medication_dose_code)[entry.getUnit1()];
	  this.doseDisplay		= doseAmount + " " + doseUnit;
	  this.strengthAmount	= AppUtil.stringToDouble(entry.getReading2());
	  this.strengthUnit		= entry.getUnit2() == -1 ? "" : context.getResources().getStringArray(R.array.medication_strength)[entry.getUnit2()];
	  this.strengthUnitCode	= entry.getUnit2() == -1 ? "" : context.getResources().getStringArray(R.array.medication_strength_code)[entry.getUnit2()];
	  this.strengthDisplay  = strengthAmount + " " + strengthUnit;
	  this.frequency		= entry.getReading20();
	  // The remark value is the index into the route arrays, with -1 again meaning no route.
	  this.routeText		= entry.getRemark() == -1 ? "" : context.getResources().getStringArray(R.array.medication_route)[entry.getRemark()]; 
	  this.routeCode		= entry.getRemark() == -1 ? "" : context.getResources().getStringArray(R.array.medication_route_code)[entry.getRemark()];
	  this.indication		= entry.getReading19();
	  this.note				= entry.getNote();
	  // This string becomes the content of the tags element in the common section that toXml
	  // writes.
	  this.serverTag		= context.getString(R.string.server_mfc);
	
	  // The returned instance is discarded. The call comes before the static searchListItem lookup
	  // that follows.
	  DataStore.getInstance(context);
	  SessionSettings target = DataStore.searchListItem(entry.getPersonId(), name);
	  // An empty description counts as no match. In that case the prescription fields keep their
	  // defaults: null dates and strings, and zero counts.
	  if (target.getDescription().length() > 0) {
		  this.dateStarted			    = target.getMedicationStartDate();
		  this.dateDiscontinued			= target.getMedicationEndDate();
		  this.datePrescribed			= target.getDatePrescribed();
		  this.prescriptionExpiration	= target.getPrescriptionExpiration();
		  // The prescription code indexes its own pair of text and code arrays in the same way,
		  // with -1 giving empty strings.
		  this.prescribedText			= target.getPrescriptionCode() == -1 ? "" : context.getResources().getStringArray(R.array.medication_prescription)[target.getPrescriptionCode()]; 
		  this.prescribedCode			= target.getPrescriptionCode() == -1 ? "" : context.getResources().getStringArray(R.array.medication_prescription_code)[target.getPrescriptionCode()];
		  this.amountPrescribed	        = target.getPrescribedAmount();
		  this.daysSupply				= target.getDaysSupply();
		  this.refills					= target.getRefills();
		  this.instructions				= target.getInstructions();
		  this.prescriberName			= target.getFrequency();
	  }
	  
  }  
  
  /**
   * Retrieves medications associated with the specified {@link Record} from HealthVault.
   * Unless synchronizing, only medications updated since the last stored sync date are requested.
   * 
   * @param service a {@link HealthVaultService} instance
   * @param record a {@link Record} instance
   * 
   * @return A list of medications in {@link Medication} form.
   * 
   */  
  public static List<Medication> fetchMedications(Context context, HealthVaultService service, Record record, boolean synchronize) {
	  
	  // The template carries the record's person id and record id, so the request is made against
	  // that one record.
	  SimpleRequestTemplate template 	= new SimpleRequestTemplate(service.getConnection(), record.getPersonId(), record.getId());
	  // With synchronize, the filter names only the type and caps the group at 240 items.
	  // Otherwise it adds updated-date-min from the stored last-sync date, so only items changed
	  // since then are asked for. Both forms request the core section as XML.
	  String info					= synchronize ?
			  "<info><group max=\"240\"><filter><type-id>" 	+ TYPE_ID + "</type-id></filter>" + 
			  "<format><section>core</section><xml/></format>" +
			  "</group></info>"	 
						          :
			  "<info><group><filter><type-id>" 	+ TYPE_ID + "</type-id><updated-date-min>" + 
			  AppUtil.getStoredIsoDate(context, "com.talmeria.prescriptions.hv.last.sync") + "</updated-date-min></filter>" + 
			  "<format><section>core</section><xml/></format>" +
			  "</group></info>"			  
			  ;

	  Request request       = new Request();
	  request.setMethodName("GetThings");
	  request.setInfo(info);
	      
	  // The marshaller builds the returned list. The raw List cast means the element type is not
	  // checked here.
	  return (List) template.makeRequest(request, new PrescriptionMarshaller(context, synchronize));
  }
  
  public final Reading getEntry() {
	  return entry;
  }
  
  
  /**
   * Builds the XML by plain concatenation in a fixed element order, and 256 is only the starting
   * capacity. Free-text values pass through sanitizeText, while unit texts and code values are
   * appended as they are.
   */
  public final String toXml() {
    StringBuilder builder = new StringBuilder(256);

    // Core Section
    builder.append("<medication>");
    builder.append("<name><text>");
    builder.append(AppUtil.sanitizeText(name));
    builder.append("</text></name>");

    // Generic name
    builder.append("<generic-name><text>");
    builder.append(AppUtil.sanitizeText(genericName));
    builder.append("</text></generic-name>");

    // DoseAmount
    builder.append("<dose>");
    builder.append("<display>" + AppUtil.sanitizeText(doseDisplay) + "</display>");
    builder.append("<structured>");
    // The double is written in Java's default form, so a dose of 2 appears as 2.0.
    builder.append("<value>" + doseAmount + "</value>");
    builder.append("<units>");
    builder.append("<text>" + doseUnit + "</text>");
    builder.append("<code>");
    builder.append("<value>" + doseUnitCode + "</value>");
    // Family, type and version name the vocabulary that the unit code value belongs to. Strength
    // units and routes use their own type names, and routes use version 2.
    builder.append("<family>wc</family><type>medication-dose-units</type><version>1</version></code></units></structured></dose>");

    // Strength
    builder.append("<strength>");
    builder.append("<display>" + AppUtil.sanitizeText(strengthDisplay) + "</display>");
    builder.append("<structured>");
    builder.append("<value>" + strengthAmount + "</value>");
    builder.append("<units>");
    builder.append("<text>" + strengthUnit + "</text>");
    builder.append("<code>");
    builder.append("<value>" + strengthUnitCode + "</value>");
    builder.append("<family>wc</family><type>medication-strength-unit</type><version>1</version></code></units></structured></strength>");

    // Frequency
    builder.append("<frequency>");
    builder.append("<display>" + AppUtil.sanitizeText(frequency) + "</display>");
    builder.append("</frequency>");

    // Route
    builder.append("<route>");
    builder.append("<text>" + AppUtil.sanitizeText(routeText) + "</text>");
    builder.append("<code>");
    builder.append("<value>" + routeCode + "</value>");
    builder.append("<family>wc</family><type>medication-routes</type><version>2</version></code></route>");

    // Indication
    builder.append("<indication>");
    builder.append("<text>" + AppUtil.sanitizeText(indication) + "</text>");
    builder.append("</indication>");

    // Date Started
    if (dateStarted != null) {
    	builder.append("<date-started><structured><date>");
    	builder.append("<y>" + dateStarted.get(Calendar.YEAR) + "</y>");
    	// Calendar months start at zero, so one is added: March, stored as 2, is written as 3.
    	builder.append("<m>" + (dateStarted.get(Calendar.MONTH) + 1) + "</m>");
    	builder.append("<d>" + dateStarted.get(Calendar.DAY_OF_MONTH) + "</d>");
    	builder.append("</date></structured></date-started>");
    }

    // Date Discontinued
    if (dateDiscontinued != null) {
    	builder.append("<date-discontinued><structured><date>");
    	builder.append("<y>" + dateDiscontinued.get(Calendar.YEAR) + "</y>");
    	builder.append("<m>" + (dateDiscontinued.get(Calendar.MONTH) + 1) + "</m>");
    	builder.append("<d>" + dateDiscontinued.get(Calendar.DAY_OF_MONTH) + "</d>");
    	builder.append("</date></structured></date-discontinued>");
    }

    // Prescribed
    builder.append("<prescribed>");
    builder.append("<text>" + AppUtil.sanitizeText(prescribedText) + "</text>");
    builder.append("<code>");
    builder.append("<value>" + prescribedCode + "</value>");
    builder.append("<family>wc</family><type>medication-prescribed</type><version>1</version></code></prescribed>");

    // Prescription
    if (datePrescribed != null) {
    	builder.append("<prescription>");

    	// Prescribed by
    	builder.append("<prescribed-by><name>");
    	builder.append("<full>" + AppUtil.sanitizeText(prescriberName) + "</full>");
    	builder.append("<last>" + AppUtil.sanitizeText(prescriberName) + "</last>");
    	builder.append("</name></prescribed-by>");

    	// Date Prescribed
    	builder.append("<date-prescribed><structured><date>");
    	builder.append("<y>" + datePrescribed.get(Calendar.YEAR) + "</y>");
    	builder.append("<m>" + (datePrescribed.get(Calendar.MONTH) + 1) + "</m>");
    	builder.append("<d>" + datePrescribed.get(Calendar.DAY_OF_MONTH) + "</d>");
    	builder.append("</date></structured></date-prescribed>");

    	// Amount Prescribed
    	builder.append("<amount-prescribed>");
    	builder.append("<display>" + AppUtil.sanitizeText(amountPrescribed) + "</display>");
    	builder.append("</amount-prescribed>");
    	// Refill
    	if (refills > 0) {
    		builder.append("<refills>");
    		builder.append(refills);
    		builder.append("</refills>");
    	}

    	// Days supply
    	if (daysSupply > 0) {
    		builder.append("<days-supply>");
    		builder.append(daysSupply);
    		builder.append("</days-supply>");
    	}

    	// Expiration
    	if (prescriptionExpiration != null) {
    		// Unlike the other dates, the expiration puts y, m and d directly inside its element,
    		// without structured or date wrappers.
    		builder.append("<prescription-expiration>");
    		builder.append("<y>" + prescriptionExpiration.get(Calendar.YEAR) + "</y>");
    		builder.append("<m>" + (prescriptionExpiration.get(Calendar.MONTH) + 1) + "</m>");
    		builder.append("<d>" + prescriptionExpiration.get(Calendar.DAY_OF_MONTH) + "</d>");
    		builder.append("</prescription-expiration>");
    	}

    	// Instructions
    	builder.append("<instructions>");
    	builder.append("<text>" + AppUtil.sanitizeText(instructions) + "</text>");
    	builder.append("</instructions>");
    	builder.append("</prescription>");
    }
    // The medication element closes before common begins, so the note and tag sit beside the
    // medication data rather than inside it.
    builder.append("</medication>");

    // The note and tag both pass through sanitizeText, like the other free-text fields.
    builder.append("<common><note>");
    builder.append(AppUtil.sanitizeText(note));
    builder.append("</note><tags>");
    builder.append(AppUtil.sanitizeText(serverTag));
    builder.append("</tags></common>");
    return builder.toString();
  }
}
