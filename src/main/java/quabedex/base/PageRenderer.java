package quabedex.base;

/**
 * engine-side type of the view settings that render the pages of a survey
 */
public interface PageRenderer {
}
