/*
 * Stacks its display rows vertically as one column of a screen table. measure reports the widest
 * child and the summed heights. layoutCells uses those numbers to put each question into a row of
 * the shared matrix, recursing into nested table containers and letting the last child take any
 * rows still free.
 */
package quabedex.html.qview;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion;
import quabedex.base.MessageReporter;
import quabedex.base.QScreen;
import quabedex.base.ScreenBlock;
import quabedex.base.ScreenType;
import quabedex.base.enums.CONTAINER;
import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;

final class ColumnContainerView extends TableContainerView {

  ColumnContainerView(QScreen screen, Token[] list, Map<String, AbstractQuestion> refs,
      ScreenType type, MessageReporter reporter, ElementList jReporting) {
    super(list, refs, type, screen, reporter, jReporting, CONTAINER.column);
  }

  @Override
  public final int[] measure() {
    int[] dimension = new int[2];

    // dimension holds max width and sum of heights
    for (ScreenBlock element : renderer.getDisplayRows(true)) {
      // A question is one cell wide and one row high unless non-zero flags give its row span, and
      // nested containers report their own size; three questions with flags 0, 2, 0 yield {1, 4}.
      int w = 1, h = 1;
      if (element.getFlags() != 0) {
        h = element.getFlags();
      }
      if (element instanceof TableContainerView) {
        TableContainerView view = (TableContainerView) element;
        int[] rc = view.measure();
        w = rc[0];
        h = rc[1];
      }
      dimension[1] += h;
      if (w > dimension[0]) {
        dimension[0] = w;
      }
    }
    return dimension;
  }

  @Override
  public final int[] layoutCells(LinkedHashMap<Integer, LinkedList<RenderState>> matrix, int row, final int[] dim,
      boolean lastRow) {
    int[] sizes = new int[2];

    // A null matrix gets {0, 0} without any layout.
    if (matrix == null) {
      return sizes;
    }

    int place = dim[1];
    final int[] measured = measure();
    // As the last child of a parent, the column takes the width passed in by that parent instead
    // of its own.
    int w = lastRow ? dim[0] : measured[0];
    sizes[0] = w;

    List<ScreenBlock> all = renderer.getDisplayRows(true);

    for (int i = 0; i < all.size(); i++) {
      boolean divide = (i == all.size() - 1);
      if (divide) {
        // The last child receives the rows still left in place as its height, so a nested
        // container there can stretch to fill them.
        measured[1] = place;
      }
      ScreenBlock block = all.get(i);
      if (block instanceof TableContainerView) {
        TableContainerView container = (TableContainerView) block;
        int[] use = container.layoutCells(matrix, row, measured, divide);
        sizes[1] += use[1];
        if (use[0] > sizes[0]) {
          sizes[0] = use[0];
        }
        place -= use[1];
        // Skip past the rows the nested container used; the row++ below adds the final step.
        row += use[1] - 1;
      } else {
        QuestionView qview = (QuestionView) block;
        final RenderState element = new RenderState(qview);
        if (!matrix.containsKey(row)) {
          matrix.put(row, new LinkedList<>());
        }
        matrix.get(row).add(element);
        element.setColumns(w);

        int span = qview.getFlags();
        if (span > 0) {
          element.setRows(span);
          sizes[1] += span;
          place -= span;
          row += span - 1;
        } else {
          // An unspanned last question takes every remaining row when more than one is left; with
          // place 3 it gets rowspan 3 and place drops to 0.
          if (divide && place > 1) {
            element.setRows(place);
            sizes[1] += place;
            place = 0;
          } else {
            sizes[1] += 1;
            place -= 1;
          }
        }
      }
      row++;
    }
    return sizes;

  }

}
