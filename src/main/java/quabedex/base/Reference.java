/*
 * Compares and hashes only by key, so two references with the same key but different value, label,
 * text or position count as equal in sets and maps.
 */
package quabedex.base;

public final class Reference {
   public String key;
   public String value;
   public String label;
   public String text;
   public int position;

   @Override
   public final boolean equals(final Object o) {
      if (!(o instanceof Reference)) return false;
      final Reference r = (Reference) o;
      return key.equals(r.key);
   }

   @Override
   public final int hashCode() {
      return key.hashCode();
   }
}
