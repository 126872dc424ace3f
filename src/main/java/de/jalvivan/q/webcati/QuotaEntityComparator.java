package de.jalvivan.q.webcati;

import java.util.Comparator;

import quabedex.base.QuotaEntity;
import quabedex.base.Sorting;

/**
 * Comparator for listing quotas sorted by Sorting.
 */
final class QuotaEntityComparator implements Comparator {

   /**
    * Applied in array order; a later sorting only decides between quotas that tie on every earlier
    * one.
    */
   private final Sorting[] sortings;

   @Override
   public final int compare( Object object1, Object object2 )
      {
         QuotaEntity first = (QuotaEntity) object1;
         QuotaEntity second = (QuotaEntity) object2;
         int result = 0;
         // Returns the first non-zero comparison, or 0 when all sortings tie or the array is
         // empty.
         for( int j = 0; j < this.sortings.length; j++ )
            if( ( result = first.compareBy( second, this.sortings[j] ) ) != 0 )
               break;
         return result;
      }

   /**
    * Creates a quota comparator.
    * 
    * @param sortings
    *            Sortings to be applied in order of the array.
    */
   QuotaEntityComparator( WebCatiRequestHandler handler, Sorting[] sortings )
      {
         this.sortings = sortings;
   }
}
