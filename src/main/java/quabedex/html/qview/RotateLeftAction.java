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

/**
 * Radcontainer: lägger ut sina element bredvid varandra.
 */
final class RotateLeftAction extends TableContainerView {
    RotateLeftAction(final QScreen screen, Token[] tokens, final Map<String, AbstractQuestion> uniqueQuestions, ScreenType parent, MessageReporter logger, final ElementList lists) {
        super(tokens, uniqueQuestions, parent, screen, logger, lists, CONTAINER.row);
    }

    /**
     * Returnera bredd och höjd på elementet.
     *
     * @return array med bredd och höjd
     */
    @Override
    public final int[] measure() {
        // Width is the sum over all displayed children and height the largest child height, so
        // three fields with flags 0, 4 and 2 measure as {7, 1}.
        int[] m = new int[2]; // m[0]=bredd, m[1]=höjd
        for (ScreenBlock table : renderer.getDisplayRows(true)) {
            int[] mm;
            // A zero flag counts as width 1; any other flag value is used as the width unchanged.
            int width = table.getFlags() == 0 ? 1 : table.getFlags();
            int height = 1;  // skall bara vara stora, som allra minst 1...

            if (table instanceof TableContainerView) {
                TableContainerView tableElement = (TableContainerView) table;
                mm = tableElement.measure();
                width = mm[0];
                height = mm[1];
            }
            m[0] += width;
            if (height > m[1]) {
                m[1] = height; // höjd = störst bland alla...
            }
        }
        return m;
    }

    /**
     * Lays children out left to right in canvas row currentRow and returns the width used and the
     * row height; a null canvas returns {0, 0} with nothing placed.
     */
    @Override
    public final int[] layoutCells(LinkedHashMap<Integer, LinkedList<RenderState>> canvas, int currentRow, int[] odimensions, boolean last) {
        int[] res = new int[2]; // dimensioner av vad vi placerat...
        if (canvas == null) {
            return res;
        }

        int colspace = odimensions[0];
        int mydiminsions[] = measure();
        // When this row is the last child of its parent it takes the height passed in rather than
        // its own measured height.
        int rowHeight = last ? odimensions[1] : mydiminsions[1];
        res[1] = rowHeight;

        List<ScreenBlock> tables = renderer.getDisplayRows(true);

        for (int i = 0; i < tables.size(); i++) {
            boolean last_element = i == (tables.size() - 1);
            if (last_element) {
                // Only the last child receives the remaining column space; earlier nested
                // containers get this row's measured width.
                mydiminsions[0] = colspace; // allt som finns kvar...
            }

            ScreenBlock table = tables.get(i);
            int[] pdimensions;

            if (table instanceof TableContainerView) { // container
                TableContainerView db = (TableContainerView) table;
                pdimensions = db.layoutCells(canvas, currentRow, mydiminsions, last_element);
                if (pdimensions[1] > res[1]) {
                    res[1] = pdimensions[1]; // kom ihåg maxhöjd...
                }
                res[0] += pdimensions[0]; // return - bredd på totalytan till omgivande beh.
                colspace -= pdimensions[0];
            } else { // fält
                QuestionView field = (QuestionView) table;
                RenderState pi = new RenderState(field);
                if (!canvas.containsKey(currentRow)) {
                    canvas.put(currentRow, new LinkedList<>());
                }
                LinkedList<RenderState> list = canvas.get(currentRow);
                list.add(pi); // detta är en tabellrad...

                pi.setRows(rowHeight); // sätt den cellhöjd som körs i denna colonn...

                int width = field.getFlags();
                // With colspace 10 and field flags 3, 0, 0 the widths become 3, 1 and 6, and
                // res[0] is 10.
                if (width > 0) { // första test, har du fast bredd spiller ingen roll vad som är kvar, du ramlar inte ut ur containern...
                    pi.setColumns(width);
                    res[0] += width;
                    colspace -= width;
                } else if (last_element && colspace > 1) { // utfyllnad,  sista kolumnen får bredden ...men bara om colspace>1
                    pi.setColumns(colspace);
                    res[0] += colspace;
                    colspace = 0; // nu tog vi allt...
                } else { // defaultbredd
                    // No column count is set, so the field keeps its default, but one column is
                    // still counted; a last field with only one column left lands here too.
                    colspace--;
                    res[0]++;
                }
            }
        }
        return res;
    }
}
