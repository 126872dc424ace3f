/*
 * Carries a user's login credentials, filled only during deserialization, and compares them with a
 * LoginID.
 */
package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.base.LoginID;

/**
 * object containing credentials for user login
 */
public class PayloadLogin implements Serializable {
    private static final long serialVersionUID = -956069736578119778L;

    private String name;
    private String company;
    private String password;

    public final String getName() {
        return name;
    }

    public final String getCompany() {
        return company;
    }

    public final String getPassword() {
        return password;
    }

    /**
     * True only when company, name and password all match exactly under String.equals. A null
     * returned by a getter of id throws; a null field here just fails the match.
     */
    public final boolean matches(LoginID id) {
        return id.getCompany().equals(company) && id.getName().equals(name) && id.getPasswd().equals(password);
    }
}
