package quabedex.base;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import quabedex.base.enums.QUOTAFIELD;
import quabedex.base.enums.SORT_DIRECTION;
import quabedex.base.tokenizer.Token;

/**
 * Quota Entity (Representation)
 *
 */
public class QuotaEntity implements Named {
			
	/** Variablen-Name */ public String name;
	/** aktueller Wert */ public int current;
	/** Zielwert */ public int target;
	/** Beschreibung */ public String desc;
	/** Set<String> - User-Liste   */ public Set<String> users;
	
	/**
	 * Erzeugt ein neues Quota-Value (current startet bei 0)
	 * @param name - String
	 * @param c - int (current, wird nicht verwendet)
	 * @param t - int (soll)
	 * @param d - String (Description)
	 * @param userStr - String der die User angibt z.B. "u1 u2 u3" 
	 */
	public QuotaEntity(final String name, final int c, final int t, final String d, final String userStr) {
		// c is ignored and current always starts at 0. users is never null here, and repeated
		// names collapse in the set.
		this.name = name;
		this.current = 0;
		this.target = t;
		this.desc = d;
		
		Token[] tk = Token.tokenize(userStr);
		this.users = new HashSet<String>();		
		for (int i=0; i<tk.length; i++) this.users.add(tk[i].getText());		
	}
	
	/**
	 * Erzeugt ein neues Quota-Value
	 * @param name - String (Variablessname)
	 * @param c - int (current)
	 * @param t - int (soll)
	 * @param d - String (Description)
	 * @param tk - Token[] (list of User)	 
	 */
	public QuotaEntity(final String name, final int c, final int t, final String d, Token[] tk) {
		// A null tk leaves users null; joinUsers handles that by returning an empty string.
		this.name = name;
		this.current = c;
		this.target = t;
		this.desc = d;
		
		if (tk != null) {
			this.users = new HashSet<String>();
			for (int i=0; i<tk.length; i++) this.users.add(tk[i].getText());
		}
	}
	
	/** @see quabedex.base.Named#getName() */
	@Override
	public final String getName() {
		return this.name;
	}
	
	/** @return String zusammengeführte User als String */
	public final String joinUsers() {		
		String js = "";
		if (this.users == null) return js;
		
		// Names come out in HashSet iteration order, not input order; "u1 u2" may be joined as "u2
		// u1".
		final Iterator<String> uiter = this.users.iterator();			
		while (uiter.hasNext()) {							
			js += uiter.next().toString();							
			if (uiter.hasNext()) js += " ";
		}
		return js;		
	}
	
	/** @return boolean - current < target */
	public final boolean isUnderTarget() {
		// Equal counts mean the target is reached.
		if (this.current < this.target) return true;
		return false;	
	}
	
	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof QuotaEntity)) return false;
		
		final QuotaEntity e = (QuotaEntity) obj;			
		// Equality uses the name only; counts, description and users are ignored.
		return this.name.equals(e.name);
	}

	/**
	 * Vergleichsmethode für die Sortierung 
	 * @param e - QuotaEntity		
	 * @param sortBy - Sorting
	 * @return int
	 */
	public final int compareBy(final QuotaEntity e, final Sorting sortBy) {
		String s1 = null, s2 = null;
				
		// Numbers compare by subtraction: 3 against 5 ascending gives -2. Strings compare
		// case-insensitively, with null treated as empty.
		switch (sortBy.getProperty()) {
		case current:
			if (sortBy.getDirection() == SORT_DIRECTION.ASC) 
				return this.current - e.current;			
			else return e.current - this.current;
						
		case description:				
			s1 = (this.desc == null) ? "" : this.desc;
			s2 = (e.desc == null) ? "" : e.desc;
			break;
			
		case name: 
			s1 = (this.name == null) ? "" : this.name;
			s2 = (e.name == null) ? "" : e.name;
			break;
			
		case target:
			if (sortBy.getDirection() == SORT_DIRECTION.ASC) 
				return this.target - e.target;			
			else return e.target - this.target;
		} 
		
		// s1 and s2 stay null only when the property matches no case, so such properties sort as
		// equal.
		if (s1 == null || s2 == null) return 0;
		s1 = s1.toLowerCase();
		s2 = s2.toLowerCase();
						
		if (sortBy.getDirection() == SORT_DIRECTION.ASC) return s1.compareTo(s2);
		else return s2.compareTo(s1);
	}	
}
