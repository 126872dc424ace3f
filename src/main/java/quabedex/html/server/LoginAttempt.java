/*
 * Records one login attempt with its creation time in milliseconds; equality compares the user
 * only, ignoring password and time, and an empty user on either side never counts as equal.
 */
package quabedex.html.server;

import java.util.Date;

import quabedex.base.misc.DataUtils;

/**
 * stores login attempt
 */

final class LoginAttempt {
	public long time;
	private String user, password;
	
	public LoginAttempt(String user, String password) {
		this.time=new Date().getTime();
		this.user=user;
		this.password=password;
	}
	
	public final boolean equals(Object o) {
		if(!(o instanceof LoginAttempt))
			return false;
		
		LoginAttempt other=(LoginAttempt)o;
		if(DataUtils.isAnyEmpty(other.user,user))
			return false;
		
		if(user.equals(other.user))
			return true;
		
		return false;
	}
}
