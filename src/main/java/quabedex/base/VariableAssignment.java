/*
 * Pairs a variable with a text value, which apply writes into it as its text.
 */
package quabedex.base;

final class VariableAssignment
{
    private Variable variable;
    private String value;

    VariableAssignment(Variable v, String val)
    {
        variable = v;
        value = val;
    }

    public void apply()
    {
        variable.setText(value);
    }
    
}
