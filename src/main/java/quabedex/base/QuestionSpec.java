package quabedex.base;

import quabedex.base.enums.DATATYPE;

/**
 * simple question specifications for questions and open questions
 * 
 */
class QuestionSpec 
{
  private int weight;
  private int span;
  private String kind;
  private DATATYPE dataType;
  
  QuestionSpec()
  {
    
  }

  // the first argument is ignored, the weight is always 1
  QuestionSpec(int span, int weight, String type)
  {
    this.weight = 1;
    this.span = weight;
    this.kind = type;
    this.dataType = DATATYPE.s;
    if (this.kind.equals("text")) this.dataType = DATATYPE.t;
  }
  
  /**
   * The first argument becomes the weight and the second the span.
   */
  QuestionSpec(int span, int weight, String type, DATATYPE kind)
  {
    this.weight = span;
    this.span = weight;
    this.kind = type;
    this.dataType = kind;
  }
  
  /**
   * builds the spec line of this question for the given list at the given position
   * @param list name of the list the line starts with
   * @param pos position of the question
   * @return the position advanced by weight*span and the spec line
   */
  public IntStringPair render(String list, int pos)
  {
    // Position 10 with weight 2 and span 3 yields 16; the line lists span before weight.
    return new IntStringPair(pos + weight*span,list + " " + pos + " " + span + " " + weight + " \"" + kind + "\" " + dataType.name());
  }
}
