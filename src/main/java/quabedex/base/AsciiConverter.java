package quabedex.base;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.Coordinates;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * Writes each case as one fixed-width line prefixed "+". When metadata is requested, open answers
 * are also written as tab-separated lines prefixed "-".
 */
public final class AsciiConverter
   {
   private RessourceAccess access;
   private TemplateData formatters;
   private Colmap columns;

   public AsciiConverter(RessourceAccess access, Colmap columns)
      {
      this.access = access;
      this.columns = columns;
      this.formatters = new TemplateData();
      // Only columns that define a DecimalFormat get a formatter.
      for (FieldSpec spec : this.columns.values())
         {
         FieldSpec t;
         DecimalFormat format;
         if ((format = (t = spec).getDecimalFormat()) != null)
            this.formatters.add(new ColumnFormatter(t.getName(), format));
         }
      }

   public final void convert2(String surveyName,
                              Map<String, String> questionLabels,
                              List<DataIdentifier> idList,
                              SurveyHolder dataSource,
                              Progress progress,
                              List<String> errors)
      {
      // blank line template up to the max column
      FieldSpec maxcol = this.columns.get("__maxcol");
      // The line width comes from the start value of the "__maxcol" entry, which must be present;
      // a start of 80 gives 80 blank columns.
      String template = "";
      for (int i = 0; i < maxcol.getStart(); i++)
         template = template + " ";

      // do we need to prepare the metadata?
      int metaCount = dataSource.getSource().getCount();
      // Open answers are written only when the source count is exactly 2.
      boolean addMeta = (metaCount == 2) ? true : false;

      // get the id of a missing case
      Double missingCode = null;
      FieldSpec missing;
      // The start value of "__missing" doubles as the missing code; formatted values equal to it
      // are left blank.
      if ((missing = this.columns.get("__missing")) != null)
         missingCode = (double) missing.getStart();

      StringResolver formatter;
      formatter = new SimpleIdFormatter();
      
      // convert the data to ascii with predefined column ranges
      double counter, total;
      total = (double) idList.size();
      String id, question;
      NumericValue val;
      counter = 0;
      SurveyInfo info;
      // Progress covers 0 to 50 percent over the cases; the 5th of 10 cases reports 25.
      for (DataIdentifier ident : idList)
         {
         // report progress
         progress.setPercent((int) ((++counter / total) * 50));

         // read the data file
         if ((info = this.access.findDataFile(surveyName, ident)) == null)
            {
            this.access.logMessage(LOGLEVEL.WARNING,
                                   String.format("AsciiDataConverter:convert() [%s] missing case %s",
                                                 surveyName,
                                                 ident.lfd));
            // A case without a data file gets no output line at all.
            continue;
            }

         if (addMeta)
            {
            TemplateData lineTemplate;
            lineTemplate = new TemplateData();
            Iterator it = info.getExportEntries();
            while (it.hasNext())
               lineTemplate.add((Named) it.next());
            }

         // set up some template stuff, so we get a clean line
         StringBuffer buffer;
         // Every line starts from the blank template, so unwritten columns stay spaces.
         buffer = new StringBuffer(template);
         // get all data keys from the case and some template stuff
         id = info.getSurveyId();
         Iterator entries = info.getExportEntries();
         // written as the third field of every metadata line
         final String exported = "0"; 
         BuildConfig.isPreviewMode();         

         // ------------ Write the content -----------------------------
         DataEntity data;
         String variable;
         int length;
         while (entries.hasNext())
            {
            variable = (data = (DataEntity) entries.next()).getKey();
            length = buffer.length(); // length before writing stuff
            Token[] tokens;
            FieldSpec spec;

            if ((spec = this.columns.get(variable)) != null)
               {


               // open answer?
               boolean manualSet = false;
               // do not export open items if meta file is not selected!
               if (spec.isOpen() && addMeta)
                  {
                  // Open items never go into the fixed-width line. With metadata off they are
                  // dropped entirely, and empty open answers produce no metadata line.
                  String value = data.getValue();
                  manualSet = true;
                  question = variable;
                  if (questionLabels.containsKey(variable))
                     question = questionLabels.get(variable);
                  if (value.length() > 0)
                     {
                     String formattedId = formatter.resolve(id);
                     // line format: -question, id, 0, empty, value
                     value = "-" + question + "\t" + formattedId + "\t" + exported + "\t" + "\t" + data.getValue();
                     dataSource.getSource().setValue(value);
                     }
                  }
               // standard func
               if (!manualSet && !spec.isOpen())
                  {
                  // Start is 1-based, so a start of 10 writes from buffer offset 9.
                  int textPos = spec.getStart() - 1;
                  // getEnd is used as the width of each single value, not as an end column.
                  int valueLen = spec.getEnd(); // single value length

                  int valueCount = spec.getCount(); // number of elements in array
                  DecimalFormat format;
                  format = spec.getDecimalFormat();

                  // parse the data and build an array of strings with individual values
                  String values[] = new String[valueCount];
                  // text?
                  if (spec.isText())
                     {
                     // Text fills only the first slot; the loop below still steps over the columns
                     // of the remaining slots.
                     values[0] = data.getValue();
                     }
                  // no text: plot or numbers?
                  else
                     {
                     // plot-coords
                     if (spec.isPlot())
                        {                        
                        List<Coordinates> coords = new LinkedList<>();
                        // Unparseable or null JSON leaves an empty list, so the pair count written
                        // is 0.
                        try {
                              if ((coords = (List<Coordinates>) DataUtils.fromJson(data.getValue(), (new CoordinatesListType3(this)).getType())) == null)                                  
                              coords = new LinkedList<>();
                              }
                           catch (Exception c) { }
                        // number of x,y pairs
                        int len;
                        // The first slot holds the pair count and x,y pairs follow; with 7 slots
                        // at most 3 pairs fit: count, x1, y1, x2, y2, x3, y3.
                        if ((len = ((valueCount - 1) / 2)) > coords.size())
                           len = coords.size();
                        values[0] = String.valueOf(len);
                        // coordinates are stored as [x,y] blocks(!)
                        for (int i = 0; i < len; i++)
                           {
                           Coordinates pair = coords.get(i);
                           values[(i << 1) + 1] = pair.getX().toString();
                           values[(i << 1) + 2] = pair.getY().toString();
                           }
                        }
                     // no plot: numeric or text
                     else
                        {
                        // filtering out all the quotation marks etc
                        tokens = Token.filterTokens(Token.tokenize(data.getValue()));
                        // no valid content?
                        if (tokens.length < valueCount)
                           valueCount = tokens.length;
                        // determine the array with values
                        for (int i = 0; i < valueCount; i++)
                           {
                           values[i] = tokens[i].getText();
                           }
                        }
                     } // non-text question

                  // write all the values in the main ascii file
                  int startPos = textPos;
                  // startPos advances even for empty values, so element i always lands at textPos
                  // + i * valueLen; start 10 with width 3 gives offsets 9, 12 and 15.
                  for (int i = 0; i < valueCount; i++)
                     {
                     String value = values[i];
                     if (!DataUtils.isAnyEmpty(value))
                        {
                        boolean notMissing = true;
                        // format the value if the user chose a format(!) for the variable
                        if (format != null)
                           {
                           // Only formatted columns are parsed as numbers; unformatted values are
                           // written as raw text.
                           val = new NumericValue(value);
                           // unset values and the missing code are not written
                           if (!val.isSet() || ((missingCode != null) && (missingCode == val.value)))
                              notMissing = false;
                           else
                              value = format.format(val.value);
                           }
                        // padLeft never truncates, so a value wider than its column lengthens the
                        // buffer and is caught by the boundary check below.
                        if (notMissing)
                           buffer.replace(startPos, startPos + valueLen, padLeft(value, valueLen));
                        }
                     startPos += valueLen;
                     } // for all values to be written
                  } // no open answer

               // check for column boundary violations
               int newLength;
               // A length change means a value overran its columns; the error is recorded, but the
               // line is still written.
               if ((newLength = buffer.length()) != length)
                  {
                  errors.add("column boundary violation at variable " + variable + " in case " + info.getSurveyId());
                  this.access.logDetail(LOGLEVEL.ERROR, surveyName, String.format("column boundary violation at variable %s in case %s", variable, ident.lfd));
                  }
               } // fieldspec not null
            } // while write content

         // we've written all the data: now flush the line buffer into the (open file)
         dataSource.getSource().setValue("+" + buffer.toString());
         // ------------------------------------------------------------------------------------
         } // write all cases to stream
      } // convert2

   /**
    * Right-aligns with leading spaces: "7" at width 3 becomes "  7". Longer values are returned
    * unchanged.
    */
   private static String padLeft(String value, int valueLen)
      {
      while(value.length() < valueLen)
         value = " " + value; 
      return value;
      }

   public final Colmap getColumns()
      {
      return this.columns;
      }

   }
