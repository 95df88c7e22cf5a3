/*
 * Parses the XML returned for a GetThings request into a list of FoodIntakeRecord objects, one per
 * thing element under the group element, and may then store the current time as the food sync
 * time. marshal walks the stream with a pull parser that ignores namespaces: it jumps to response,
 * skips status, goes down into wc:info and group, and for each thing fills a new FoodEntry. That
 * entry takes eff-date, the dietary-intake nutrients inside data-xml, and the note and tags under
 * common. The Context serves every step that needs resources or stored values: the meal lookup,
 * the default server name, the FoodIntakeRecord constructor and the sync time. Any failure is
 * rethrown unchecked, so no list is returned and the sync time stays as it was.
 */
package com.talmeria.healthvault;

import android.content.Context;
import android.util.Log;

import com.microsoft.hsg.android.XmlUtils;
import com.microsoft.hsg.request.RequestMarshaller;
import com.myfitnesscompanion.R;
import com.talmeria.data.FoodEntry;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns a GetThings response into a list of FoodIntakeRecord, one per thing child of the group element.
 * The Context resolves string resources and stores the food sync time. keepSyncDate decides
 * whether a successful parse advances that time.
 */
final class DietaryIntakeMarshaller implements RequestMarshaller {
   /**
    * Used to look up string arrays and strings while parsing, passed to each FoodIntakeRecord, and
    * used to read and write the stored food sync time.
    */
   private final Context context;
   /**
    * Read only at the very end of marshal, after every record has been built, so a parse that
    * fails part way never reaches the point where the time could move.
    */
   private final boolean keepSyncDate;
   
   DietaryIntakeMarshaller(Context context, boolean keepSyncDate) {
      this.context = context;
      this.keepSyncDate = keepSyncDate;
   }
   
   /**
    * Returns a List<FoodIntakeRecord> typed as Object, as the marshaller interface requires; the
    * stream is read forward once and is not closed here.
    */
   @Override
   public final Object marshal(InputStream is) {
      try {
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         // With namespace awareness off, prefixed names such as wc:info are matched as literal
         // strings, prefix included.
         factory.setNamespaceAware(false);
         XmlPullParser parser = factory.newPullParser();
         // Passing an encoding name makes the parser decode with it instead of detecting the
         // encoding from the stream.
         parser.setInput(is, "utf8");

         // skip <?xml ?>
         XmlUtils.nextStartTag(parser, "response");
         XmlUtils.nextStartTag(parser, "status");
         XmlUtils.skipSubTree(parser); // status
         // could check that the status is OK, but for now
         // just skip to the info node
         XmlUtils.nextStartTag(parser, "wc:info");
         // After this call the parser sits on the group start tag, so each nextTag in the loop
         // below lands on a direct child of group or on group's end tag.
         XmlUtils.nextStartTag(parser, "group");
         // parse thing list
         List<FoodIntakeRecord> items = new ArrayList<FoodIntakeRecord>();
         // nextTag skips whitespace and returns a start or end tag; reaching group's closing tag
         // ends the loop, and an empty group gives an empty list.
         while (parser.nextTag() == XmlPullParser.START_TAG) {
            // A new FoodEntry is made for each child of group, but only thing children reach
            // items.add.
            FoodEntry item = new FoodEntry();
            if ("thing".equals(parser.getName())) {
               // Depth of the thing element; its child loop stops at the first end tag it meets,
               // which is the thing's own closing tag, because each handled child is consumed
               // whole by nextText, skipSubTree or an inner loop.
               final int nextLevel = parser.getDepth();

               // Each inner loop follows the same rule: a start tag is handled, and the end tag of
               // the enclosing element stops the loop and is consumed by it, leaving the parser
               // ready for the next sibling.
               while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > nextLevel) {
                  if ("eff-date".equals(parser.getName())) {
                     // nextText returns the text and leaves the parser on eff-date's end tag, so
                     // the next nextTag moves on to the following sibling.
                     item.setDateTime(AppUtil.parseHealthVaultDate(parser.nextText()));
                  } else if ("data-xml".equals(parser.getName())) {
                     // data-xml may hold several children; only dietary-intake and common are
                     // read, and any other child is skipped whole.
                     final int dxNextLevel = parser.getDepth();
                     while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > dxNextLevel) {
                        if ("dietary-intake".equals(parser.getName())) {
                           // Runs over dietary-intake's children and ends on its closing tag,
                           // which hands control back to the data-xml loop; any child here is
                           // deeper than the thing, so the depth test holds for it.
                           while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > nextLevel) {
                              // food-item and the nested nutrient elements below share one
                              // pattern: loop over the element's children, take the text of the
                              // wanted child, skip the rest, and stop on the element's end tag.
                              if ("food-item".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("text".equals(parser.getName())) {
                                       // If a food-item has several text children, the last one
                                       // wins, since each call overwrites the value.
                                       item.setReading17(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("serving-size".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("text".equals(parser.getName())) {
                                       // Only the text child of serving-size is kept, as a raw
                                       // string; its other children are skipped.
                                       item.setAnswer4(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("servings-consumed".equals(parser.getName())) {
                                 // servings-consumed is read as a plain text element, not through
                                 // an inner loop; nextText throws if the element holds child
                                 // elements, and that exception ends the whole parse.
                                 item.setAnswer6(parser.nextText());
                              } else if ("meal".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("text".equals(parser.getName())) {
                                       // The meal text is looked up in the category_food_type
                                       // array, and its index is kept as the category.
                                       int idxFT = AppUtil.indexOfInArray(context, R.array.category_food_type, parser.nextText());
                                       // The index is stored as indexOfInArray returns it, also
                                       // when the meal text is not found in the array.
                                       item.setCategory(idxFT);
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("energy".equals(parser.getName())) {
                                 // Energy is taken only from the calories child; any other child
                                 // of energy, whatever its units, is skipped.
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("calories".equals(parser.getName())) {
                                       item.setReading2(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("total-fat".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    // Mass values are read from the kg child and stored as raw
                                    // strings without conversion, so a value such as 0.012 stays
                                    // in kilograms; the same holds for every nutrient branch
                                    // below.
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading3(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("saturated-fat".equals(parser.getName())) {
                                 // The setter numbers do not follow element order, for example
                                 // carbohydrates fill reading1 while total-fat fills reading3, so
                                 // this chain is the only map from element to FoodEntry field.
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading5(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("trans-fat".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion4(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("monounsaturated-fat".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading7(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("polyunsaturated-fat".equals(parser.getName())) {
                                 // A nutrient element without a kg child leaves its field
                                 // untouched, so that field keeps the FoodEntry's initial value.
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading6(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("protein".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading4(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("carbohydrates".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading1(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("dietary-fiber".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading11(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("sugars".equals(parser.getName())) {
                                 // Each branch sets exactly one field, and a repeated nutrient
                                 // element overwrites the value from the earlier one.
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading12(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("sodium".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading9(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("cholesterol".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading8(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("calcium".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading15(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("iron".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading16(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("magnesium".equals(parser.getName())) {
                                 // Magnesium, phosphorus and zinc go to question fields while the
                                 // neighbouring minerals go to reading fields, so the kind of
                                 // setter does not tell the kind of nutrient.
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion12(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("phosphorus".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion13(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("potassium".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading10(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("zinc".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion14(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-A-RAE".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading13(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-E".equals(parser.getName())) {
                                 // Vitamins are split the same way: A and C go to reading fields,
                                 // and the rest go to question fields.
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion5(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-D".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion7(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-C".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setReading14(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("thiamin".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion8(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("riboflavin".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion9(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("niacin".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion10(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-B-6".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion11(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("folate-DFE".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion1(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-B-12".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion2(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else if ("vitamin-K".equals(parser.getName())) {
                                 final int fdNextLevel = parser.getDepth();
                                 while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > fdNextLevel) {
                                    if ("kg".equals(parser.getName())) {
                                       item.setQuestion3(parser.nextText());
                                    } else {
                                       XmlUtils.skipSubTree(parser);
                                    }
                                 }
                              } else {
                                 // Unrecognised dietary-intake children, including any nutrient
                                 // without a branch above, are skipped whole so the loop stays
                                 // aligned with sibling elements.
                                 XmlUtils.skipSubTree(parser);
                              }
                           }
                        } else if ("common".equals(parser.getName())) {
                           // Loops over common's children until its closing tag; only note and
                           // tags are kept.
                           while (parser.nextTag() == XmlPullParser.START_TAG && parser.getDepth() > nextLevel) {
                              if ("note".equals(parser.getName())) {
                                 // A later note element would overwrite an earlier one.
                                 item.setNote(parser.nextText());
                              } else if ("tags".equals(parser.getName())) {
                                 // Any exception while reading or splitting tags is dropped, so
                                 // answer1 and externalId keep whatever they held and the loop
                                 // moves on to the next child of common.
                                 try {
                                    // The tags text is split on newlines into a server name and an
                                    // external id; for example srv\n42 gives answer1 srv and
                                    // externalId 42, while text holding only newlines splits to an
                                    // empty array, so the server name falls back to the
                                    // server_microsoft_healthvault string.
                                    String[] tagParts = parser.nextText().split("\n");
                                    item.setAnswer1(tagParts.length > 0 ? tagParts[0] : context.getString(R.string.server_microsoft_healthvault));
                                    // With a single line the external id becomes an empty string
                                    // rather than staying unset; lines after the second are
                                    // ignored.
                                    item.setExternalId(tagParts.length > 1 ? tagParts[1] : "");
                                    if (AppConfig.DEBUG) {
                                       Log.d("MFC", "HealthVault DietaryIntake Server: " + item.getAnswer1() + " Id: " + item.getExternalId());
                                    }
                                 } catch (Exception ex) {
                                 }
                              } else {
                                 XmlUtils.skipSubTree(parser);
                              }
                           }
                        } else {
                           // Children of data-xml other than dietary-intake and common are skipped
                           // whole.
                           XmlUtils.skipSubTree(parser);
                        }
                     }
                  } else {
                     // Direct children of thing other than eff-date and data-xml are skipped
                     // whole.
                     XmlUtils.skipSubTree(parser);
                  }
               }
            } else {
               // Non-thing children of group are skipped whole and produce no record, because
               // continue bypasses items.add.
               XmlUtils.skipSubTree(parser);
               continue;
            }
            // Records are added in document order, each wrapping its FoodEntry together with the
            // shared Context.
            items.add(new FoodIntakeRecord(context, item));
         }
         
         // The logged sync time is read before the save below, so it shows the previous value, not
         // the one about to be written.
         if (AppConfig.DEBUG) {
            Log.d("MFC", "HealthVault DietaryIntake: " 
                  + AppUtil.getStoredIsoDate(context, "com.talmeria.food.hv.last.sync") 
                  + " Records imported: " + items.size());
         }
         
         // Reached only after all thing elements have been parsed without error; an exception
         // anywhere above leaves the stored time unchanged.
         if (!keepSyncDate) {
            AppUtil.saveCurrentTime(context, "com.talmeria.food.hv.last.sync");
         }
         
         // The returned list may be empty but is never null.
         return items;
      } catch (Throwable t) {
         // Any Throwable, checked or not, leaves marshal through sneakyThrow, so callers receive
         // the original exception object even though marshal declares no checked exceptions.
         throw sneakyThrow(t);
      }
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original object is thrown unchanged; the call
      // site infers T as RuntimeException, so no throws clause is demanded, and the
      // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler sees
      // that path end.
      throw (T) thrown;
   }
}
