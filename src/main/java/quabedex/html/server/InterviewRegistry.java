/*
 * Keeps one shared list of running QuestionnaireView sessions so request code can add, look up,
 * restart, stop and expire them. Every public method is synchronized on the registry, so each scan
 * or change sees the whole list. Sessions are matched by name together with either getId or
 * getPath. Views are only taken out through removeInterview.
 */
package quabedex.html.server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import quabedex.base.enums.IDMODE;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.QuestionnaireView;

/**
 * a central registry to keep track of the current interview sessions
 *
 */
public final class InterviewRegistry 
{
    
    /**
     * Insertion order is kept, so lookups that stop at the first match return the earliest added
     * view when several match.
     */
    private LinkedList<QuestionnaireView> interviews =  new LinkedList<QuestionnaireView>();
    /**
     * Only incremented, in addInterview, so it counts every interview ever added; size gives the
     * number still registered.
     */
    private int count = 0;
    
    public final synchronized void addInterview(QuestionnaireView v,
    											String page)
    {
        interviews.add(v);
        v.startPage(page);
        count++;
    }
    
    public final synchronized QuestionnaireView findInterview(String name, String id, String page)
    {
    	QuestionnaireView result = null;
    	for (QuestionnaireView v : interviews)
    	{
    		// id and name must be non-null because equals is called on them; a view whose id or
    		// name is null simply does not match.
    		if (id.equals(v.getId()) &&	name.equals(v.getName()))
    		{
    			result = v;
    			// The view is restarted only when DataUtils reports the page as not empty;
    			// otherwise it is returned unchanged.
    			if (!DataUtils.isAnyEmpty(new String[]{page}))
    			{
    				// set the path to the provided path
    				v.startPage(page);
    			}
    			break;
    		}
    	}
    	return result;
    }
	
    /**
     * stop an interview session for a key on a given page
     * only do something if an interview has been found
     * @param searchKey
     * @param path
     */
    public final synchronized void stopInterviews(String searchKey, String path)
    {
        // Matches are collected and removed after the loop, because removing from the list while
        // its iterator walks it would make the iterator fail. A view whose completePage throws is
        // logged and stays registered.
        List<QuestionnaireView> closedinterviews=new LinkedList<QuestionnaireView>();
        Iterator<QuestionnaireView> qvsIterator=interviews.iterator();
        while (qvsIterator.hasNext())
        {
            QuestionnaireView v=qvsIterator.next();
            if (path.equals(v.getPath()) &&
            	searchKey.equals(v.getName()))
            {
            	try {
					v.completePage();
					closedinterviews.add(v);
				} catch (Exception e) {
					v.getScript().logError("Couldn't stop interview.");
					e.printStackTrace();
				}
            }
        }
        // and remove all stopped interviews from the Interviews list
        for (QuestionnaireView i:closedinterviews)
        {
            removeInterview(i);
        }
    }
    
    /**
     * Same match as stopInterviews, with token against getPath, but with no side effects; returns
     * null when nothing matches.
     */
    public final synchronized QuestionnaireView getInterview(String surveyname, String token)
    {
        QuestionnaireView rs=null;
        Iterator<QuestionnaireView> qvsIterator=interviews.iterator();
        while (qvsIterator.hasNext())
        {
            QuestionnaireView v=qvsIterator.next();
            if (token.equals(v.getPath()) &&
                surveyname.equals(v.getName()))
            {
                rs=v;
                break;
            }
        }
        return rs;
    }
    
    /**
     * A new list holding the same view objects, so callers can iterate it without holding the
     * registry lock.
     */
    public final synchronized LinkedList<QuestionnaireView> getInterviews()
    {
    	LinkedList<QuestionnaireView> list = new LinkedList<QuestionnaireView>();
    	for (QuestionnaireView v: interviews)
    	{
    		list.add(v);
    	}
    	return list;
    }
    
    /**
     * An empty survey gives an empty set; otherwise only views whose script is in IDMODE.s add
     * their path.
     */
    public final synchronized Set<String> getInterviewIds(String survey)
    {
    	Set<String> set = new HashSet<String>();
    	if (DataUtils.isAnyEmpty(new String[]{survey}))
    	{
    		return set;
    	}
    	for (QuestionnaireView v: interviews)
    	{
    		if (v.getName().equals(survey) && v.getScript().getIdMode()==IDMODE.s)
    		{
    			set.add(v.getPath());
    		}
    	}
    	return set;
    }
    
    /**
     * the respids of all running interviews of a survey (whatever id mode):
     * these cases must not be deleted or changed
     */
    public final synchronized Set<String> getBlockedIds(String survey)
    {
    	Set<String> set = new HashSet<String>();
    	for (QuestionnaireView v: interviews)
    	{
    		// Unlike getInterviewIds, every id mode counts, but views with a null path are
    		// skipped.
    		if (v.getName().equals(survey) && v.getPath() != null)
    		{
    			set.add(v.getPath());
    		}
    	}
    	return set;
    }
    
    /**
     * The survey argument is matched against getPath; each match is restarted on page and
     * returned.
     */
    public final synchronized LinkedList<QuestionnaireView> updateInterviews(String name, String survey, String page)
    {
    	LinkedList<QuestionnaireView> list=new LinkedList<QuestionnaireView>();
    	for (QuestionnaireView v: interviews)
    	{
    		if (name.equals(v.getName()) &&
    			survey.equals(v.getPath()))
    		{
    			v.startPage(page);
    			list.add(v);
    		}
    	}
    	return list;
    }
    
    public final synchronized LinkedList<QuestionnaireView> getInterviewsFor(String surveyname)
    {
    	LinkedList<QuestionnaireView> interviewsFound=new LinkedList<QuestionnaireView>();
    	for (QuestionnaireView v: interviews)
    	{
    		if (surveyname.equals(v.getName()))
    		{
    			interviewsFound.add(v);
    		}
    	}
    	return interviewsFound;
    }
    
    public final synchronized void removeInterview(QuestionnaireView v)
    {
        interviews.remove(v);
    }
    
	/**
	 * remove all idle interviews
	 * @param timeoutSeconds - timeout value
	 */
	public final synchronized LinkedList<QuestionnaireView> removeIdleInterviews(int timeoutSeconds)
	{
		LinkedList<QuestionnaireView> interviewsToRemove = new LinkedList<QuestionnaireView>();
        // timeoutSeconds must stay at or below 2147483 so the int product fits. Example: 600 gives
        // 600000 ms; a view started 700000 ms ago is removed, while one started exactly 600000 ms
        // ago stays, since the test is strictly greater.
        long timeoutMS = timeoutSeconds*1000;
        long now = System.currentTimeMillis();
        // iterate all running interviews and see if any one is older than the timeout
        for (QuestionnaireView q: interviews)       
        {
        	long timeout = now-q.getStartTime();
        	if (timeout>timeoutMS)
        	{
        		interviewsToRemove.add(q);
        	}
        }
        
        for (QuestionnaireView i: interviewsToRemove)
        {
        	removeInterview(i);
        }
        
        return interviewsToRemove;
	}
	
	public final synchronized int getCount()
	{
	    return count;
	}

	public final synchronized int size()
	{
		return interviews.size();
	}
}
