/*
 * Wraps the output sink that conversion writes lines into, exposing it through getSource; the line
 * buffer starts empty and the changed flag false.
 */
package quabedex.base;

public final class SurveyHolder
   {
   private Sink2 source;
   private LineBuffer results;
   private boolean changed;

   public SurveyHolder(Sink2 source)
      {
      this.source = source;
      this.results = new LineBuffer();
      this.changed = false;
      }

   public final Sink2 getSource()
      {
      return this.source;
      }
   }
