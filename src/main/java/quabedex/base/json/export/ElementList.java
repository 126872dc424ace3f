/*
 * Collects block, screen and question names that have been seen, so callers can later ask whether
 * a name is present. Blocks and screens are stored as plain strings; questions are wrapped in
 * ElementListQuestion objects, which also let hasQuestionLabel check a label number for a named
 * question. Every lookup scans its set and compares names with equals.
 */
package quabedex.base.json.export;

import java.util.HashSet;
import java.util.Set;

/**
 * collects block, question and screen names
 *
 */
public class ElementList
{
    private Set<ElementListQuestion> questions;
    private Set<String> screens;
    private Set<String> blocks;
    
    public ElementList()
    {
        questions = new HashSet<>();
        screens = new HashSet<>();
        blocks = new HashSet<>();
    }
    
    public final void addBlock(String name)
    {
        // A name that is already present leaves the set unchanged.
        if (!blocks.contains(name))
            blocks.add(name);
    }

    public final void addQuestion(String name)
    {
        final ElementListQuestion question = new ElementListQuestion(name);
        // The contains check goes through ElementListQuestion.equals, which compares names only.
        if (!questions.contains(question))
            questions.add(question);
    }
    
    public final void addScreen(String name)
    {
        if (!screens.contains(name))
            screens.add(name);
    }
    
    public final boolean hasBlock(String name)
    {
        // Linear scan comparing each stored name with equals rather than a set lookup.
        for (final String s : blocks)
        {
            if (s.equals(name))
                return true;
        }
        return false;
    }
    
    public final boolean hasQuestion(String name)
    {
        // Matches on the wrapped question's name, so it answers the same question as
        // getQuestion(name) != null.
        for (final ElementListQuestion question : questions)
        {
            if (question.getName().equals(name))
                return true;
        }
        return false;
    }
    
    public final boolean hasScreen(String name)
    {
        for (final String s : screens)
        {
            if (s.equals(name))
                return true;
        }
        return false;
    }
    
    /**
     * returns the information stored for the given name
     * @param questionName - the name to look for
     * @return ElementListQuestion object or null
     */
    public final ElementListQuestion getQuestion(String questionName)
    {
        for (final ElementListQuestion question : questions)
        {
            // Returns the first match in hash-set iteration order.
            if (question.getName().equals(questionName))
                return question;
        }
        return null;
    }

    public final boolean hasQuestionLabel(String questionName, int label)
    {
        final ElementListQuestion question = getQuestion(questionName);
        // An unknown question and a known question without the label both give false.
        if (question == null)
            return false;
        return question.hasLabel(label);
    }
    
    /**
     * @return - true if no blocks, questions or screens were added
     */
    public final boolean isEmpty()
    {
        // The sum is zero only when all three sets are empty.
        if (blocks.size() + questions.size() + screens.size() <= 0)
            return true;
        return false;
    }

}
