/*
 * A named element that supplies a LineBuffer through getWriter.
 */
package quabedex.base;

public interface ScriptSource extends Named{
	LineBuffer getWriter ();
}
