/*
 * An empty marker interface with no members.
 */
package quabedex.base;

public interface MarkerType
{

}
