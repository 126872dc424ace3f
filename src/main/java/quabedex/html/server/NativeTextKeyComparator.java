/*
 * Orders NativeText objects by the natural order of the keys returned by getKey.
 */
package quabedex.html.server;

import de.jalvivan.q.translation.model.NativeText;

import java.util.Comparator;

final class NativeTextKeyComparator implements Comparator {
		NativeTextKeyComparator(SurveyAdminHandler handler) {}

		public final int compare (Object o1, Object o2) {
			NativeText n1=(NativeText)o1,n2=(NativeText)o2;
			
			return n1.getKey().compareTo(n2.getKey());
		}
	}
