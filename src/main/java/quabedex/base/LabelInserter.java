/*
 * Inserts a group of value labels into an existing question's labels. The constructor takes the
 * question label, a numeric id and the label tokens from a fixed five-token pattern; execute looks
 * up the question and loads the group; run inserts the group keyed by that id.
 */
package quabedex.base;

import java.util.TreeMap;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class LabelInserter implements Action {
  private String label;
  private QuestionBase question;
  private int questionId;
  private Token[] tokens;
  private ValueLabelGroup block;

  public LabelInserter(Token[] tarr) {
    if (tarr[0].getKind() == 2 && tarr[1].getKind() == 7 && tarr[2].getKind() == 2 && tarr[3].getKind() == 7 && tarr[4].getKind() == 5) {
      this.label = tarr[0].getText();
      this.questionId = AesDecryptAction.parseIntSafe(tarr[2].getText());
      this.tokens = ((TokenList)tarr[4]).getTokenArray();
    }

  }

  @Override
  public final void execute(SurveyScriptCompiler ss) {
    this.question = (QuestionBase)ss.getQuestion(this.label);
    if (this.question == null) {
      ss.getLogger().reportDebugError("insertLabels: unknow question: " + this.label);
    }

    this.block = new ValueLabelGroup(this.label, this.tokens, this.label, ss, null, false);
    this.block.load(ss);
  }

  @Override
  public final void run() {
    // An unknown question was already logged in execute, so run skips it.
    if (this.question == null) {
      return;
    }
    TreeMap<Integer, ValueLabelGroup> blocks = new TreeMap<Integer, ValueLabelGroup>();
    blocks.put(this.questionId, this.block);
    this.question.getLabels().insertGroups(blocks, false);
  }
}
