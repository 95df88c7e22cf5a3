/*
 * Holds one exercise session, turns it into exercise XML followed by a common note section, and
 * fetches stored exercise things through a GetThings request. Values are set only through the
 * constructor and read through getters. toXml writes the distance, duration and detail blocks only
 * for values above zero. fetchExercises builds a filter on typeId that asks either for a capped
 * full pull or only for items updated since the stored exercise sync time. It passes the response
 * to an ExerciseMarshaller and returns that result as a list of ExerciseRecord.
 */
package com.talmeria.healthvault;

import android.content.Context;

import com.microsoft.hsg.Request;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.request.SimpleRequestTemplate;
import com.talmeria.util.AppUtil;

import java.util.Calendar;
import java.util.List;

public final class ExerciseRecord {
   private Calendar when;
   private String activityName;
   private String activityCode;
   private String title;
   private double distance; // meters
   private double distanceDisplay; // in distanceUnits
   private String distanceUnits;
   private double duration;
   private double averageHeartrate; // BPM
   private int minimumHeartrate;
   private int maximumHeartrate;
   private int steps;
   private int calories;
   private double maximumSpeed;
   private double averageSpeed;
   /**
    * Written as the units text of both the maximum and the average speed details.
    */
   private String speedUnits;
   
   private String note;
   
   /**
    * Argument order differs from field order, since distanceUnits comes before distanceDisplay and
    * maximumHeartrate before minimumHeartrate, so positional calls must follow this signature, not
    * the field list.
    */
   public ExerciseRecord(Calendar when, String activityName, String activityCode, String title,
         double distance, String distanceUnits, double distanceDisplay, double duration,
         double averageHeartRate, int maximumHeartrate, int minimumHeartrate,
         int steps, int calories, double maximumSpeed, double averageSpeed,
         String speedUnits,
         String note) {
      this.when = when;
      this.activityName = activityName;
      this.activityCode = activityCode;
      this.title = title;
      this.distance = distance;
      this.distanceDisplay = distanceDisplay;
      this.distanceUnits = distanceUnits;
      this.duration = duration;
      this.averageHeartrate = averageHeartRate;
      this.minimumHeartrate = minimumHeartrate;
      this.maximumHeartrate = maximumHeartrate;
      this.steps = steps;
      this.calories = calories;
      this.maximumSpeed = maximumSpeed;
      this.averageSpeed = averageSpeed;
      this.speedUnits = speedUnits;
      
      this.note = note;
   }
   
   public final Calendar getWhen() { return this.when; }
   public final String getActivityName() { return this.activityName; }
   public final String getActivityCode() { return this.activityCode; }
   public final String getSpeedUnits() { return this.speedUnits; }
   public final int getMaximumHeartrate() { return this.maximumHeartrate; }
   public final int getMinimumHeartrate() { return this.minimumHeartrate; }
   public final double getAverageHeartrate() { return this.averageHeartrate; }
   public final int getCalories() { return this.calories; }
   public final int getSteps() { return this.steps; }
   public final double getMaximumSpeed() { return this.maximumSpeed; }
   public final double getAverageSpeed() { return this.averageSpeed; }
   public final double getDistance() { return this.distance; }
   public final double getDuration() { return this.duration; }
   public final String getNote() { return this.note; }
   
   /**
    * Builds the XML by concatenation in a fixed order: when, activity and title, then the optional
    * pieces, then the exercise closing tag, then common; exercise and common are siblings, not
    * nested.
    */
   public final String toXml() {
      StringBuilder sb = new StringBuilder(256);
      
      sb.append("<exercise><when> <structured><date><y>");
      sb.append(this.when.get(Calendar.YEAR));            
      sb.append("</y><m>");
      // Calendar months count from zero, so a MONTH of 2 is written as <m>3</m>; time parts are
      // not zero-padded, so 9:05:07 becomes <h>9</h><m>5</m><s>7</s>.
      sb.append(this.when.get(Calendar.MONTH) + 1);
      sb.append("</m><d>");
      sb.append(this.when.get(Calendar.DAY_OF_MONTH));
      sb.append("</d></date><time><h>");
      sb.append(this.when.get(Calendar.HOUR_OF_DAY));
      sb.append("</h><m>");
      sb.append(this.when.get(Calendar.MINUTE));
      sb.append("</m><s>");
      sb.append(this.when.get(Calendar.SECOND));
      sb.append("</s></time> </structured></when>");
      
      sb.append("<activity><text>" + this.activityName + "</text>");
      // The activity code is sent as a coded value in family wc, type exercise-activities, version
      // 1, alongside the free activity name.
      sb.append("<code><value>" + this.activityCode + "</value><family>wc</family><type>exercise-activities</type><version>1</version></code></activity>");
      
      sb.append("<title>" + this.title + "</title>");
      
      // Each optional block is written only when its value is strictly positive, so zero and
      // negative values are omitted; doubles use Java's default formatting, so 5000 meters is
      // written as 5000.0.
      if (this.distance > 0) {
         sb.append("<distance><m>" + this.distance + "</m>");
         sb.append("<display units=\"" + this.distanceUnits + "\">" + this.distanceDisplay + "</display></distance>");
      }

      if (this.duration > 0) {
         sb.append("<duration>" + this.duration + "</duration>");
      }

      // Each detail pairs a coded name from exercise-detail-names with a value whose units code
      // comes from exercise-units.
      if (this.steps > 0) {
         sb.append("<detail><name><value>Steps_count</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         sb.append("<value><value>" + this.steps + "</value><units><text></text><code><value>Steps</value><family>wc</family><type>exercise-units</type><version>1</version></code></units></value></detail>");
      }

      if (this.averageHeartrate > 0) {
         sb.append("<detail><name><value>AverageHeartrate_BPM</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         sb.append("<value><value>" + this.averageHeartrate + "</value><units><text></text><code><value>BPM</value><family>wc</family><type>exercise-units</type><version>1</version></code></units></value></detail>");
      }
      
      if (this.maximumHeartrate > 0) {
         sb.append("<detail><name><value>MaximumHeartrate_BPM</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         sb.append("<value><value>" + this.maximumHeartrate + "</value><units><text></text><code><value>BPM</value><family>wc</family><type>exercise-units</type><version>1</version></code></units></value></detail>");
      }
      
      if (this.minimumHeartrate > 0) {
         sb.append("<detail><name><value>MinimumHeartrate_BPM</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         sb.append("<value><value>" + this.minimumHeartrate + "</value><units><text></text><code><value>BPM</value><family>wc</family><type>exercise-units</type><version>1</version></code></units></value></detail>");
      }
      
      if (this.calories > 0) {
         sb.append("<detail><name><value>CaloriesBurned_calories</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         // The calories detail carries an empty units code value, unlike steps and heart rate.
         sb.append("<value><value>" + this.calories + "</value><units><text></text><code><value></value><family>wc</family><type>exercise-units</type><version>1</version></code></units></value></detail>");
      }
      
      if (this.maximumSpeed > 0) {
         sb.append("<detail><name><value>MaximumSpeed_m-per-s</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         // Maximum and average speed share the same speedUnits text, with an empty units code
         // value.
         sb.append("<value><value>" + this.maximumSpeed + "</value><units><text>" + this.speedUnits + "</text><code><value></value><family>wc</family><type>exercise-units</type>");
         sb.append("<version>1</version></code></units></value></detail>");
      }
      
      if (this.averageSpeed > 0) {
         sb.append("<detail><name><value>AverageSpeed_m-per-s</value><family>wc</family><type>exercise-detail-names</type><version>1</version></name>");
         sb.append("<value><value>" + this.averageSpeed + "</value><units><text>" + this.speedUnits + "</text><code><value></value><family>wc</family><type>exercise-units</type>");
         sb.append("<version>1</version></code></units></value></detail>");
      }
      
      sb.append("</exercise>");
      
      // common section
      sb.append("<common>");
      // The note is passed through AppUtil.sanitizeText before it is inserted.
      sb.append("<note>").append(AppUtil.sanitizeText(this.note)).append("</note>");
      sb.append("</common>");
      
      return sb.toString();
   }

   /**
    * Thing type id used in the GetThings filter; the field is public, static and not final.
    */
   public static String typeId = "85a21ddb-db20-4c65-8d30-33c899ccf612";
   public static List<ExerciseRecord> fetchExercises(Context context, HealthVaultService hvs, Record record, boolean fullPull) {
      // Requests go over the service's connection, scoped to the given Record's person id and
      // record id.
      SimpleRequestTemplate template = new SimpleRequestTemplate(hvs.getConnection(), record.getPersonId(), record.getId());
      
      String infoText;
      // A full pull asks for at most 240 things with no date limit; otherwise only things updated
      // since the stored exercise sync time are requested, using a key separate from the food one.
      if (fullPull) {
         // maximum pull
         infoText = "<info><group max=\"240\"><filter><type-id>" + typeId + "</type-id></filter><format><section>core</section>"
         + "<xml/></format></group></info>";
      } else {
         infoText = "<info><group><filter><type-id>" + typeId + "</type-id><updated-date-min>" 
            + AppUtil.getStoredIsoDate(context, "com.talmeria.exercise.hv.last.sync") + "</updated-date-min></filter><format><section>core</section>"
            + "<xml/></format></group></info>";
      }
      
      Request request = new Request();
      request.setMethodName("GetThings");
      request.setInfo(infoText);
      
      // The marshaller's result is cast without a check to a list of ExerciseRecord; the
      // marshaller receives fullPull and the Context.
      @SuppressWarnings("unchecked")
      List<ExerciseRecord> x = (List<ExerciseRecord>) template.makeRequest(request, new ExerciseMarshaller(fullPull, context));
      
      return x;
   }
}
