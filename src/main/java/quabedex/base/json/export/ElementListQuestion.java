/*
 * Holds a question name with sets of integer label and item numbers, and identifies questions by
 * name alone. Both sets start empty in the constructor, and hasLabel, hasItem and toString treat a
 * null set as empty.
 */
package quabedex.base.json.export;

import java.util.HashSet;
import java.util.Set;

public class ElementListQuestion
{
    private String name;
    private Set<Integer> labels;
    private Set<Integer> items;
    
    public ElementListQuestion(String name)
    {
        super();
        this.name = name;
        this.labels = new HashSet<>();
        this.items  = new HashSet<>();
    }
    
    public final String getName()
    {
        return name;
    }
    
    public final boolean hasLabel(int i)
    {
        if (labels == null)
            return false;
        return labels.contains(i);
    }

    public final boolean hasItem(int i)
    {
        if (items == null)
            return false;
        return items.contains(i);
    }

    @Override
    public boolean equals(Object other)
    {
        // Any object that is not an ElementListQuestion, including null, is unequal.
        if (!(other instanceof ElementListQuestion))
            return false;
        // A null name on either side makes the objects unequal, even when an object is compared
        // with itself.
        if (this.name == null || ((ElementListQuestion)other).name == null)
            return false;
        return this.name.equals(((ElementListQuestion)other).name);
    }
    
    @Override
    public String toString()
    {
        // Builds the label list as "[ 1 2 ]", one space before each number, in hash-set order; an
        // empty set gives "[ ]".
        String labels = "[";
        if (this.labels != null)
        {
            for (Integer i : this.labels)
                labels = labels.concat(" " + i);
        }
        labels = labels.concat(" ]");

        String items  = "[";
        if (this.items != null)
        {
            for (Integer i : this.items)
                items = items.concat(" " + i);
        }
        items = items.concat(" ]");

        // For example, name q1 with labels {1, 2} and no items gives "q1 labels[ 1 2 ] items[ ]".
        return String.format("%s labels%s items%s", this.name, labels, items);
    }
}
