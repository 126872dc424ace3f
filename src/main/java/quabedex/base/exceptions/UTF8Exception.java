/*
 * Plain checked exception with no message, outside the QException hierarchy.
 */
package quabedex.base.exceptions;

public class UTF8Exception extends Exception {
    private static final long serialVersionUID = -4498359986004773756l;
}
