/*
 * Base for objects that map a text to a resolved string.
 */
package quabedex.base;

abstract class StringResolver {
  public abstract String resolve(String text);
}
