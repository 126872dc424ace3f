/*
 * A table is addressed as cells[x][y] with inclusive maxima. resize must run before setCell,
 * fillEmptyCells or transpose, since it allocates the arrays. Apart from the grid, newRow and
 * addItem build one list per row of the cells that carry ids; addItem needs an earlier newRow.
 * transpose swaps every cell and also exchanges the axis sizes.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

public final class TableLayout
// stores the cells of a grid table together with column widths and row heights
{
    private String name;
    private int maxX;
    private int maxY;
    private SwapPair[][] cells;
    private int[] colWidths;
    private int[] rowHeights;
    private boolean landscape;
    private List<List<SwapPairWithId>> rows;
    private List<SwapPairWithId> items;

    TableLayout (String name, boolean landscape)
    {
        this.name = name;
        this.landscape = landscape;
        rows = new LinkedList<List<SwapPairWithId>>(); 
    }
    
    public final void resize (int maxx, int maxy)
    {
        // The maxima are inclusive indices, so a largest x of 7 gives 8 columns; calling resize
        // again discards earlier cells.
        cells = new SwapPair[maxx + 1][maxy + 1];
        colWidths = new int[maxx + 1];
        rowHeights = new int[maxy + 1];
        maxX = maxx;
        maxY = maxy;
    }
    
    public final int[] getColWidths()
    {
        return colWidths;
    }
    
    public final int[] getRowHeights()
    {
        return rowHeights;
    }
    
    public final boolean isLandscape()
    {
        return landscape;
    }
    
    public final void transpose()
    {
        // Every slot must be non-null, as fillEmptyCells ensures, because swap is called on each
        // cell.
        SwapPair[][] c2 = new SwapPair[maxY + 1][maxX + 1];
        
        for (int y = 0; y <= maxY; y++)
            for (int x = 0; x <= maxX; x++)
            {
                SwapPair n;
                n = cells[x][y];
                n.swap();
                c2[y][x] = n;
            }
        cells = c2;
        int t = maxX;
        maxX = maxY;
        maxY = t;
        // Column widths and row heights are exchanged together with the axes, so they follow their
        // cells.
        int[] cs = colWidths;
        colWidths = rowHeights;
        rowHeights = cs;
    }
    
    public final String getName()
    {
        return name;
    }

    public final int getMaxX()
    {
        return maxX;
    }

    public final int getMaxY()
    {
        return maxY;
    }
    
    public final SwapPair getCell (int x, int y)
    {
        // After transpose, x and y refer to the swapped axes.
        return cells[x][y];
    }

    public final void setCell(SwapPair n)
    {
        // kind 10 carries a dimension: first 1 sets a column width, first 2 a row height
        if (n.kind == 10)
        {
            if (n.first == 1)
                colWidths[n.second] = ((ExtendedSwapPair) n).extra;
            else if (n.first == 2)
                rowHeights[n.second] = ((ExtendedSwapPair) n).extra;
        }
        else
            cells[n.first][n.second] = n; 
    }

    public final void fillEmptyCells()
    {
        // Any slot left empty gets a plain SwapPair at its own coordinates.
        for (int y = 0; y <= maxY; y++)
            for (int x = 0; x <= maxX; x++)
                if (cells[x][y] == null)
                    cells[x][y] = new SwapPair(x, y);
    }
    
    public final void newRow()
    {
        // addItem always appends to the list most recently started here.
        items = new LinkedList<SwapPairWithId>();
        rows.add(items);
    }
        
    public final void addItem (SwapPairWithId s)
    {
        items.add(s);
    }
    
    public final List<List<SwapPairWithId>> getRows()
    {
        return rows;
    }
}
