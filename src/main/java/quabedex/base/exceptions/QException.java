/*
 * Base checked exception holding one message; getMessages builds a new list on each call, so
 * subclasses can append their own lines to it.
 */
package quabedex.base.exceptions;

import java.util.LinkedList;
import java.util.List;

public class QException extends Exception   {
    private static final long serialVersionUID = 8560375626847248293l;

    public QException(String inMsg){
        msg = inMsg;
    }

    private String  msg;

    public List<String> getMessages()   {
        List<String> ret = new LinkedList<String>();
        ret.add(msg);
        return(ret);
    }
}
