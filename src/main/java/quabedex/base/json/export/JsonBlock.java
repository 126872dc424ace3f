/*
 * Exports a Block tree for JSON. The base constructor fills the shared element fields, and this
 * constructor then walks the children. A final child becomes a JsonScreen built from its question;
 * any other child becomes a nested JsonBlock, so the recursion ends at final blocks.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Block;
import quabedex.base.enums.NODE_POSITIONING;
import quabedex.base.ScriptSource;

/**
 * Class for export/import to json format
 */
public class JsonBlock extends JsonQElement 
{
    private List<JsonQElement> blockContent;

    /**
     * Constructor used for export
     * 
     * @param block Source object
     */
    public JsonBlock(Block block, boolean formatted)
    {
        super(block, formatted);
        this.blockContent = new LinkedList<>();
        
        // Unlike the true-or-null flags elsewhere, this stores false explicitly for blocks that
        // are not random.
        this.isRandom = block.getPositioning() == NODE_POSITIONING.random;

        ScriptSource s = block.getSortSource();
        if (s != null)
            this.sortTemplate = s.getName();

        for (Block b : block.getChildren())
        {
            // Children keep the order returned by getChildren.
            if (b.isFinal())
                this.blockContent.add(new JsonScreen(b.getQuestion(), formatted));
            else
                this.blockContent.add(new JsonBlock(b, formatted));
        }
    }
}
