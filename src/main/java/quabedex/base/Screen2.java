/*
 * Builds a screen's ordered list of blocks from its definition tokens and then forwards render,
 * data, reset and reporting calls to each block. The rows list always keeps the order of the
 * definition. displayOrder holds the order actually shown, and it is replaced by the sort-file
 * order in renderAll, by shuffleRows, or by restoreOrder. getDisplayRows falls back to rows while
 * displayOrder is empty. resolveSortFile sets the sort source and initialises every block, so it
 * has to run before renderAll can apply sorting.
 */
package quabedex.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.CONTAINER;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.TableContainerView;

public final class Screen2 {
   private LinkedList<ScreenBlock> rows = new LinkedList<>();
   private LinkedList<ScreenBlock> displayOrder = new LinkedList<>();
   private String sortOrder, sortId;
   private ScriptSource sortFile;
   private CONTAINER container;

   /**
    * The container argument names the kind of parent this screen sits in, so that nested column or
    * row blocks can be rejected.
    */
   public Screen2(final Token[] tokens, final Map<String, AbstractQuestion> questions, final ScreenType type,
            final QScreen screen, final MessageReporter logger,
            final ElementList elements, final CONTAINER container) {
      this.container = container;
      int i;
      boolean rangeProcessed = false;
      // A definition of exactly "A to B" is read as a range and skips the normal token loop, even
      // when the range turns out to be invalid.
      if (tokens.length == 3 && tokens[1].equalsText("to")) {
         rangeProcessed = true;
         if (questions.containsKey(tokens[0].getText()) && questions.containsKey(tokens[2].getText())) {
            // collect every question from the first bound up to and including the second one
            boolean processing = false;
            boolean done = false;
            // The range follows the iteration order of the questions map, not the order of the
            // tokens. With map order q1, q2, q3, q4 and tokens "q3 to q2", collection starts at
            // q2, adds q3 and stops, giving q2 and q3.
            for (final AbstractQuestion _q : questions.values()) {
               final AbstractQuestion q = _q;
               done = q.getName().equals(tokens[0].getText())
                       || q.getName().equals(tokens[2].getText());
               if (!processing && done) {
                  processing = true;
                  // The flag is cleared so that the bound which opens the range does not also
                  // close it straight away.
                  done = false;
               }
               if (processing) {
                  rows.add(q.getProcessor());
                  if (done) break;
               }
            }
         }
         else logger.reportDebugError("Screen " + screen.getName() + ": Invalid range of questions");
      }
      // Each branch advances i over the extra tokens it uses, so attribute values and argument
      // lists are not read again as question names.
      if (!rangeProcessed)
         for (i = 0; i < tokens.length; i++) {
            if (tokens[i].equalsText("column")) {
               i++;
               if (this.container == CONTAINER.column && logger.isDebug())
                  logger.reportError("Invalid screen. 'column()' as child of 'column()' is forbidden.");
               // A nested column is built only when the next token is of kind 4, which is then
               // read as a TokenList of inner tokens.
               if (tokens[i].getKind() == 4) {
                  rows.add(logger.createFunctionCall(screen, ((TokenList) tokens[i]).getTokenArray(),
                          questions, type, elements));
               }
            }
            else if (tokens[i].equalsText("row")) {
               // Skips the keyword and looks at its argument token, in the same way as the column
               // branch.
               i++;
               if (this.container == CONTAINER.row)
                  logger.reportDebugError("Invalid screen. 'row()' as child of 'row()' is forbidden.");
               if (tokens[i].getKind() == 4) {
                  rows.add(logger.createFunctionBlock(screen, ((TokenList) tokens[i]).getTokenArray(),
                          questions, type, elements));
               }
            }
            else if (tokens[i].equalsText("random")) {
                    // random applies to the block added just before it: marking it done makes it
                    // one of the blocks that shuffleRows moves around.
                    if (rows.isEmpty())
                       logger.reportDebugError("Invalid screen. Missing row/column before 'random' attribute.");
                    else rows.getLast().markDone(true);
            }
            else if (tokens[i].equalsText("sortorder")) {
                    // Expects a kind 8 token followed by the value, so i moves forward twice and
                    // the value is given to the last block added.
                    i++;
                    if (tokens[i].getKind() == 8) {
                       i++;
                       if (rows.isEmpty())
                          logger.reportDebugError("Invalid screen. Missing row/column before 'sortorder' attribute.");
                       else rows.getLast().setSortOrder(tokens[i].getText());
                    }
                    else logger.reportDebugError("Invalid screen. Syntax error at 'sortorder', missing '='.");
            }
            else if (tokens[i].equalsText("sortid")) {
                    // Same layout as sortorder. The name set here is what sort and resolveSortFile
                    // match against block names.
                    i++;
                    if (tokens[i].getKind() == 8) {
                       i++;
                       if (rows.isEmpty())
                          logger.reportDebugError("Invalid screen. Missing row/column before 'sortid' attribute.");
                       else rows.getLast().setSortId(tokens[i].getText());
                    }
                    else logger.reportDebugError("Invalid screen. Syntax error at 'sortid', missing '='.");
                 }
                 else {
                 // Any other token is a question name, optionally followed by a kind 5 list that
                 // gives its span.
                 final String name1 = tokens[i].getText();
                 int span = 0;
                 if (tokens.length > i + 1 && tokens[i + 1].getKind() == 5) {
                    i++;
                    final List<Token> alist = ((TokenList) tokens[i]).getTokens();
                    // Only a single-element list sets the span. One token parsing to 3 gives span
                    // 3, while -1, 0 or non-numeric text leaves span at 0.
                    if (alist.size() == 1)
                       try {
                          span = Integer.parseInt(alist.get(0).getText());
                          if (span <= 0) span = 0;
                       }
                       catch (final NumberFormatException nfe) {
                       }
                    else if (logger.isDebug())
                       logger.reportError(String.format("Invalid screen syntax: %s%s.", tokens[i - 1].getText(),
                                                                                        tokens[i].getText()));
                    }
                    // A name that elements already contains is skipped silently and adds no block.
                    if (!elements.hasQuestion(name1)) {
                       final AbstractQuestion q = questions.get(name1);
                       if (q == null)
                          logger.reportDebugError("Element " + tokens[i].getText()
                        		  			 + " in screen " + screen.getName() + " not found");
                       else {
                          // The span is stored on the question's processor before that processor
                          // is added as a row.
                          q.getProcessor().setFlags(span);
                          rows.add(q.getProcessor());
                          }
                    }
                 }
            }
      // The warning about an empty screen appears only in debug mode.
      if (logger.isDebug() && rows.size() == 0) logger.reportWarning("Screen " + screen.getName() + ": Empty row or column");
   }


   public final LinkedList<ScreenBlock> getRows() {
      return rows;
   }


    /**
     * Returns the shuffled, sorted or restored order once one exists, and otherwise the definition
     * order.
     */
    public final LinkedList<ScreenBlock> getDisplayRows(final boolean hitlistSorted) {
       return displayOrder.isEmpty() ? rows : displayOrder;
   }


   public final String getSortOrder() {
      return sortOrder;
   }

   public final void setSortOrder(final String value) {
      this.sortOrder = value;
   }

   public final void setSortId(final String value) {
      this.sortId = value;
   }

   /**
    * The sort source is looked up only when a sortId was set. Without one, sortFile keeps its
    * earlier value.
    */
   public final void resolveSortFile(final SurveyScriptCompiler loader) {
      if (this.sortId != null) {
         this.sortFile = loader.findSortSource(this.sortId);
      }
      final Set<String> current = new HashSet<>();
      for (final ScreenBlock x : rows) {
         final String id = x.getName();

         // The else belongs to the inner if, so only a repeated non-empty name is reported, and
         // every block is initialised either way.
         if (!DataUtils.isAnyEmpty(id))
            if (!current.contains(id)) current.add(id);
            else loader.getLogger().reportDebugError(String.format("Duplicate sortId [%s] in screen", id));
         x.initialize(loader);
      }
   }

   public final void resetRows() {
      for (final ScreenBlock x : rows) {
         x.clearValues();
      }
   }

   /**
    * Every block is prepared first. When a sort source exists, displayOrder is rebuilt from it on
    * each call and replaces any shuffled or restored order.
    */
   public final void renderAll(final SCREENRENDERREASON renderReason) {
      for (final ScreenBlock q : this.rows) {
         q.prepareRender(renderReason);
      }
      if (sortFile != null)
         displayOrder = sort(rows, sortFile);
   }

   /**
    * Walks the sort source line by line and adds the first block whose name equals each line. With
    * lines b, a, x and blocks a, b, c the result is b, a: blocks that are not listed are left out,
    * and lines that match no block are ignored.
    */
   private static LinkedList<ScreenBlock> sort(final LinkedList<ScreenBlock> blocks, final ScriptSource source) {
      final LineCursor cursor = new LineCursor(source.getWriter().toList());
      final LinkedList<ScreenBlock> sorted = new LinkedList<>();
      // The cursor is rewound so that advance starts at the first line.
      cursor.rewind();
      while (cursor.advance()) {
         final String id = cursor.current();
         // only the first block carrying this sort id is taken
         for (final ScreenBlock block : blocks) {
            if (block.getName() != null && block.getName().equals(id)) {
               sorted.add(block);
               break;
            }
         }
      }
      return sorted;
   }

   /**
    * This getter and the four that follow read texts from the first row only, and return null when
    * the screen has no rows.
    */
   public final BaseText getFirstValue() {
      if (rows.isEmpty()) return null;
      return rows.get(0).getQuestionText();
   }

   public final BaseText getSecondValue() {
      if (rows.isEmpty()) return null;
      return rows.get(0).getPreHelpText();
   }

   public final BaseText getThirdValue() {
      if (rows.isEmpty()) return null;
      return rows.get(0).getPostHelpText();
   }

   public final BaseText getFourthValue() {
      if (rows.isEmpty()) return null;
      return rows.get(0).getPreInterviewerHelpText();
   }

   public final BaseText getFifthValue() {
      if (rows.isEmpty()) return null;
      return rows.get(0).getPostInterviewerHelpText();
   }

   /**
    * Only visible blocks receive the assertion for this page.
    */
   public final void renderTo(final AssertionResult assertion, final int pageNo) {
      for (final ScreenBlock q : rows) {
         if (q.isVisible())
            q.applyAssertions(assertion, pageNo);
      }
   }

   public final void prepareAll(final DataEntityMap dataModel, final SurveyScriptCompiler compiler, final boolean fillText) {
      for (final ScreenBlock q : rows) {
         q.applyInputData(dataModel, compiler, fillText);
      }
   }


   public final void resetAll() {
      for (final ScreenBlock q : rows)
         q.onBack();
   }

   public final void refreshAll() {
      for (final ScreenBlock q : rows)
         q.finish();
   }

   public final void addElements(final List<AbstractQuestion> target) {
      for (final ScreenBlock q : rows) {
         q.collectQuestions(target);
      }
   }

   public final void addNames(final Set<String> target) {
      for (final ScreenBlock q : rows)
         q.collectNames(target);
   }

   public final void addStyles(final Map<String, Style> target) {
      for (final ScreenBlock _q : rows) {
         _q.applyStyles(target);
        }
   }

   public final void exportQuestions(final List<JQuestion> target) {
      for (final ScreenBlock q : rows) {
         q.report(target);
      }
   }

   /**
    * Returns true at the first visible block, and false when there are no rows or none of them is
    * visible.
    */
   public final boolean hasUnanswered() {
      if (rows == null) return false;
      for (final ScreenBlock q : rows) {
         if (q.isVisible())
            return true;
      }
      return false;
   }

   /**
    * Blocks marked random are shuffled among the positions they already hold, while all other
    * blocks keep their positions. For rows A, B*, C, D* the shown order can be A, D, C, B.
    */
   public final void shuffleRows() {
      if (rows == null) return;
      final LinkedList<ScreenBlock> sublist = new LinkedList<>();
      for (final ScreenBlock s : rows) {
         if (s.isDone()) sublist.add(s);
         // Table containers also shuffle their own inner rows, whether or not they are marked.
         if (s instanceof TableContainerView)
            ((TableContainerView) s).shuffleRows();
      }
      Collections.shuffle(sublist);
      displayOrder = new LinkedList<>();
      int i = 0;
      for (final ScreenBlock s : rows) {
         // i walks the shuffled sublist. The same isDone test is used in both loops, so every
         // marked position takes exactly one element.
         final ScreenBlock row = s.isDone() ? sublist.get(i++) : s;
         displayOrder.add(row);
      }
   }

   /**
    * Produces the text that restoreOrder reads back: question names separated by spaces, and each
    * table container's own report in parentheses. Empty display order gives an empty string.
    */
   public final String describeOrder() {
       if (displayOrder == null) return null;
       String result = "";
       for (final ScreenBlock s : displayOrder) {
          if (s instanceof TableContainerView)
             result += String.format(" (%s)", ((TableContainerView) s).getTypeReport());
          else result += String.format(" %s", ((QuestionView) s).getQuestion().getName());
       }
       return result.trim();
   }

   public final void restoreOrder(final String order, final SurveyScriptCompiler compiler) {
       if (DataUtils.isAnyEmpty(order)) return;
       // restoreOrder expects one token for each row, in row order.
       final Token[] parts = Token.tokenize(order);
       // Every check below returns before displayOrder is touched, so a mismatch leaves the
       // current display order as it was.
       if (parts.length != rows.size()) {
          compiler.logError("Error while reading datafile: Couldn't assign content order (screen structure changed): "
       + order);
          return;
       }
       final Map<String, ScreenBlock> questions = new HashMap<>();
       for (int i = 0; i < rows.size(); i++) {
          // A table row must receive a list token and a question row must not, which is what
          // describeOrder produces for each kind.
          if (rows.get(i) instanceof TableContainerView && parts[i].getKind() == 2) {
              compiler.logError("Error while reading datafile: Couldn't assign content order (screen structure changed): "
                                        + order);
              return;
          }
          if (rows.get(i) instanceof QuestionView && parts[i].getKind() == 4) {
             compiler.logError("Error while reading datafile: Couldn't assign content order (screen structure changed): "
                                       + order);
             return;
         }
          if (parts[i].getKind() == 2) {
             final String name = parts[i].getText();
             // Each name has to match a question block already on this screen.
             final ScreenBlock qv = findQuestion(name);
             if (qv == null) {
                compiler.logError("Error while reading datafile: Couldn't assign content order (question missing): "
                          + order);
                return;
             }
             questions.put(name, qv);
          }
       }
       displayOrder = new LinkedList<>();
       for (int i = 0; i < rows.size(); i++) {
           ScreenBlock qv = rows.get(i);
           // Table containers keep their position and get their inner order back from the joined
           // contents of their list token.
           if (qv instanceof TableContainerView) {
              displayOrder.add(qv);
              qv.applyText(Token.join(((TokenList)parts[i]).getTokenArray()), compiler);
          }
           else displayOrder.add(questions.get(parts[i].getText()));
       }
   }


   /**
    * Only QuestionView blocks are searched, and the first one whose question has this name is
    * returned. The result is null for null rows or an empty name.
    */
   private ScreenBlock findQuestion(final String name) {
       if (rows ==null || DataUtils.isAnyEmpty(name)) return null;
       for (final ScreenBlock s : rows)
          if (s instanceof QuestionView && name.equals(((QuestionView) s).getQuestion().getName())) return s;
       return null;
   }

}
