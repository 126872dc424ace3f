package quabedex.base;

import java.io.Serializable;

import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.Token;

/**
 * User LoginID
 * Zur Identifizierung von Usern
 *
 */
public class LoginID implements Serializable {
	private static final long serialVersionUID = 4647395775566139333L;

	private String company, name, passwd, id, apikey;
	private USERROLE role;
	private boolean isAdmin;

	/**
	 * Generiert LoginID mit leeren Parametern
	 */
	public LoginID() {
		// Empty strings and a null role, so there are no rights and isAdmin is false.
		this("", "", "", "", "", null);
	}

	/**
	 * Generiert LoginID mit den Parametern einer existierenden LoginID
	 * 
	 * @param old
	 *            - LoginID
	 */
	public LoginID(final LoginID old) {
		// The role goes through setRole again, so isAdmin is recomputed rather than copied.
		this(old.company, old.name, old.passwd, old.id, old.apikey, old.role);
	}

	/**
	 * Generiert LoginID mit den übergebenen Parametern
	 * 
	 * @param comp
	 *            - String
	 * @param username
	 *            - String
	 * @param pwd
	 *            - String
	 */
	public LoginID(final String comp, final String username, final String pwd) {
		this(comp, username, pwd, "", "", null);
	}

	/**
	 * Generiert LoginID mit den übergebenen Parametern
	 * 
	 * @param comp
	 *            - String
	 * @param username
	 *            - String
	 * @param pwd
	 *            - String
	 * @param key
	 *            - String
	 * @param APIkey
	 *            - String
	 * @param r
	 *            - USERROLE
	 */
	public LoginID(final String comp, final String username, final String pwd,
			final String key, final String APIkey, final USERROLE r) {
		this.company = comp;
		this.name = username;
		this.passwd = pwd;
		this.id = key;
		this.apikey = APIkey;
		// setRole is used instead of a plain assignment so isAdmin stays in step with role.
		this.setRole(r);
	}

	/**
	 * Erzeugt ein LoginID aus einen configString
	 * 
	 * @param confString
	 *            - String
	 */
	public LoginID(final String confString) {

		// This constructor does not chain, so any key missing from confString leaves its field
		// null, unlike the other constructors.
		TokenBuilder tokenbuilder = null;
		Token[] tk = {};
		try {

			tokenbuilder = new TokenBuilder(confString, null);

			while (tokenbuilder.hasNext()) {
				tk = tokenbuilder.nextStatement();

				// Statements of the form key = value give three tokens; unknown keys are ignored,
				// and a repeated key keeps its last value.
				if (tk.length == 3) {
					if (tk[0].equalsText("company")) this.company = tk[2].getText();
					if (tk[0].equalsText("name")) this.name = tk[2].getText();
					if (tk[0].equalsText("password")) this.passwd = tk[2].getText();
					if (tk[0].equalsText("id")) this.id = tk[2].getText();
					// valueOf throws on an unknown role name; the catch below then ends parsing
					// and later statements are skipped.
					if (tk[0].equalsText("access")) this.setRole(USERROLE.valueOf(tk[2].getText()));
					if (tk[0].equalsText("apikey")) this.apikey = tk[2].getText();
				}

				// if password contains '=' it's split in 5 tokens
				else if (tk.length == 5)
					if (tk[0].equalsText("password") && tk[3].getKind() == 14)
						this.passwd = "sha:" + tk[4].getText();

			}

		} catch (Exception e) {
			// Errors are only printed; the object keeps whatever fields were set before the
			// failure.
			e.printStackTrace();
		}
	}

	/**
	 * Erzeugt HTML String für Login Dialog
	 * 
	 * @return String
	 */
	public final static String loginFormHtml() {

		return "<table class=\"logintable\">"
			+ "<tr><td>"
			+ Ressources.resourceMap.getText("TXT_COMPANY")
			+ ":</td><td><input type=\"text\" name=\"company\"></td></tr>"
			+ "<tr><td>"
			+ Ressources.resourceMap.getText("TXT_NAME")
			+ ":</td><td><input type=\"text\" name=\"name\"></td></tr>"
			+ "<tr><td>"
			+ Ressources.resourceMap.getText("TXT_PASSWORD")
			+ ":</td><td><input type=\"password\" name=\"password\"></td></tr>"
			+ "</table>";
	}

	/**
	 * Liefert company der LoginID
	 * 
	 * @return String
	 */
	public final String getCompany() {
		return this.company;
	}

	/**
	 * Liefert name der LoginID 
	 * 
	 * @return String
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Liefert passwd der LoginID 
	 * 
	 * @return String
	 */
	public final String getPasswd() {
		return this.passwd;
	}

	/**
	 * Setzt passwd der LoginID
	 * 
	 * @param passwd
	 *            - String
	 */
	public final void setPasswd(final String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Liefert id der LoginID 
	 * 
	 * @return String
	 */
	public final String getId() {
		return this.id;
	}

	/**
	 * Setzt id der LoginID 
	 * 
	 * @param id
	 *            - String
	 */
	public final void setId(final String id) {
		this.id = id;
	}

	/**
	 * Generiert String für Konfigurationsdatei
	 * 
	 * @return String
	 */
	public final String toConfigString() {
		// Uses the same keys the confString constructor reads. A null role is written as an empty
		// access value.
		return String.format("id=%s;company=%s;name=%s;password=%s;access=%s;apikey=%s",
				this.id, company, this.name, this.passwd, (this.role == null) ? "" : this.role.name(), this.apikey);
	}

	/**
	 * Setzt Role der LoginID
	 * 
	 * @param r
	 *            - USERROLE
	 */
	public final void setRole(USERROLE r) {
		this.role = r;
		// Must run after role is assigned, because isAdmin() reads the new role.
		this.isAdmin = isAdmin();
	}

	/**
	 * Liefert Role der LoginID 
	 * 
	 * @return USERROLE
	 */
	public final USERROLE getRole() {
		return this.role;
	}

	/**
	 * Prüft, ob die übergebene Rolle gesetzt ist
	 * @param ur - USERROLE
	 * @return boolean
	 */
	public final boolean isRole(USERROLE ur ) {
		return (this.role == ur);
	}

	/**
	 * Prüft, ob Recht vorhanden ist
	 * @param r - USERRIGHT
	 * @return boolean
	 */
	public final boolean hasRight(USERRIGHT r) {
		// A null role has no rights.
		return (this.role == null) ? false : this.role.hasRight(r);
	}

	/**
	 * Prüft, ob (irgend)ein Recht der Liste vorhanden ist
	 * @param n - USERRIGHT...
	 * @return boolean
	 */
	public final boolean hasAnyRight(USERRIGHT... n) {
		return (this.role == null) ? false : this.role.hasARight(n);
	}

	/**
	 * Prüft, ob User-Role für Administrator gesetzt ist
	 * @return boolean
	 */
	public final boolean isAdmin() {
		// Only the full role counts as admin.
		return ((this.role != null) && (this.role == USERROLE.full));
	}

	/** @return String - apikey */
	public final String getApikey() {
		return this.apikey;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses company, name and passwd only; id, apikey and role are ignored.
		if (!(o instanceof LoginID)) return false;

		final LoginID lid = (LoginID) o;

		if ((this.company.equals(lid.company)
			&& this.name.equals(lid.name) && this.passwd
				.equals(lid.passwd))) return true;

		return false;
	}
}
