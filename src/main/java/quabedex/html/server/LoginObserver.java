package quabedex.html.server;

import java.util.Date;
import java.util.LinkedList;

import quabedex.base.misc.DataUtils;

/**
 * observes login attempt frequency
 */
public class LoginObserver extends LinkedList<LoginAttempt> {

	private static final long serialVersionUID = 7655757244322125844L;
	/**
	 * Attempts older than one minute no longer count.
	 */
	private final int PERIOD=1; // 1 min.
	private final int MAX_FAILURES=5;
	
	/**
	 * record attempt
	 */
	public final synchronized void recordAttempt(String user, String password){
		if(DataUtils.isAnyEmpty(user,password))
			return;
		
		add(new LoginAttempt(user, password));
	}
	
	/**
	 * test whether login shall be blocked as too many
	 * attempts failed
	 * @return true if shall be blocked
	 */
	public final synchronized boolean isBlocked(String user, String password) {
		// An empty user or password is never blocked.
		if(DataUtils.isAnyEmpty(user,password))
			return false;
		
		// clean outdated
		long limit=new Date().getTime()-(PERIOD*60*1000);
		// Attempts are appended in time order, so pruning can stop at the first one inside the
		// window.
		while(!isEmpty()&&(getFirst().time<limit))
			removeFirst();
		
		// scan
		int count=0;
		LoginAttempt in=new LoginAttempt(user, password);
		for(LoginAttempt la : this)
			if(in.equals(la))
				++count;

		// Five or more attempts by the same user within one minute block that user.
		if(count>=MAX_FAILURES)
			return true;
		
		return false;
	}
	
}
