/*
 * Converts a script-command name into the action-block category it belongs to, falling back to
 * UNKNOWN for empty names, names matching no SCRIPT_COMMAND, and commands that are not action
 * blocks.
 */
package quabedex.base.enums;

import quabedex.base.misc.DataUtils;

public enum ABTYPE
{
    START, TIMEOUT, RESUME, CMPL, CHANGELANGUAGE, BACK, INIT, PREASSERTION, CONTINUE,

    //reserved for no match only:
    UNKNOWN;

    /**
     * The input is lowercased before lookup because the matched SCRIPT_COMMAND constants are
     * lowercase, so "GlobalBackActionBlock" becomes globalbackactionblock and yields BACK.
     */
    public static ABTYPE getInstance(String strABType)
    {
        if (DataUtils.isAnyEmpty(strABType))
        {
            return ABTYPE.UNKNOWN;
        }

        SCRIPT_COMMAND abType = null;
        // valueOf throws for a name with no matching constant; the trace is printed and abType
        // stays null, which the null check below turns into UNKNOWN.
        try
        {
            abType = SCRIPT_COMMAND.valueOf(strABType.toLowerCase());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (abType == null)
        {
            return ABTYPE.UNKNOWN;
        }

        switch (abType)
        {
            // Global and local variants of the same block collapse into one category.
            case backactionblock:
            case globalbackactionblock:
                return ABTYPE.BACK;
            case changelanguageactionblock:
                return ABTYPE.CHANGELANGUAGE;
            case cmplactionblock:
                return ABTYPE.CMPL;
            case continueactionblock:
            case globalcontinueactionblock:
                return ABTYPE.CONTINUE;
            case globalinitactionblock:
            case initactionblock:
                return ABTYPE.INIT;
            case globalpreassertionactionblock:
            case preassertionactionblock:
                return ABTYPE.PREASSERTION;
            case resumeactionblock:
                return ABTYPE.RESUME;
            case startactionblock:
                return ABTYPE.START;
            case timeoutactionblock:
                return ABTYPE.TIMEOUT;
            // Any other SCRIPT_COMMAND constant is not an action block and maps here.
            default:
                return ABTYPE.UNKNOWN;
        }
    }
}
