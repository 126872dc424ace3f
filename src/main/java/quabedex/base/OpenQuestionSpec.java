package quabedex.base;

/**
 * spec for an open question, which does not advance the position
 *
 */
final class OpenQuestionSpec extends QuestionSpec 
{
  /**
   * Returns pos unchanged, so the next question starts at the same position.
   */
  @Override
  public final IntStringPair render(String list, int pos)
  {
    return new IntStringPair(pos,list + " open");
  }
}
