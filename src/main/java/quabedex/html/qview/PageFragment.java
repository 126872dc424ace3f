package quabedex.html.qview;

import quabedex.base.LineBuffer;

/**
 * Holds a content buffer plus text; toString joins them, each ending in a newline.
 */
final class PageFragment {
  public LineBuffer content;
  public String text;
  
  public final String toString()
  {
    return content.toString()+"\n"+text+"\n";
  }
}
