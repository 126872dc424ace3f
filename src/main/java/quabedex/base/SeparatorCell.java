/*
 * A cell marked kind 8 that buildTable places in the columns between row groups.
 */
package quabedex.base;

final class SeparatorCell extends SwapPair
{
    public SeparatorCell(int x, int y)
    {
        super(x, y);
        kind = 8;
    }
    
}
