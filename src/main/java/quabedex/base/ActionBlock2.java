/*
 * Wraps a list of actions compiled from tokens and gives it an optional name. execute compiles the
 * list, and if setType marked the block as CHANGELANGUAGE it searches the list for
 * ReadTextRessourceAction entries and reports a warning when one is found. reset passes on to the
 * list's finish.
 */
package quabedex.base;

import quabedex.base.enums.ABTYPE;
import quabedex.base.tokenizer.Token;

final class ActionBlock2 implements Named {
    private String name;
    private ActionList block;
    private ABTYPE type;

    ActionBlock2(Token[] toks, SurveyScriptCompiler context) {
        this(null, toks, context);
    }

    ActionBlock2(String name, Token[] toks, SurveyScriptCompiler context) {
        block = new ActionList(toks, context);
        this.name = name;
    }

    /*
     * Abarbeitung zur Frage
     */
    public final void execute(SurveyScriptCompiler context) {
        block.execute(context);

        // type stays null until setType is called, so setType must come before execute or this
        // check is skipped.
        if (type == ABTYPE.CHANGELANGUAGE) {
            boolean hasReadText = containsReadText(block);

            if (hasReadText) {
                context.getLogger().reportWarning("ChangeLanguageActionBlock must not contain ReadTextRessource();");
            }
        }
    }

    private boolean containsReadText(ActionList block) {
        if (block == null) {
            return false;
        }

        // check for
        // 1. ReadText(...)
        // 2. ActionSequence, recursive on its ActionList
        boolean result = false;

        // The loop does not stop at the first match, so every ReadTextRessourceAction, including
        // those nested in ActionSequence lists, is marked as used.
        for (Action action : block.getActions()) {
            if (action instanceof ReadTextRessourceAction) {
                result = true;

                ((ReadTextRessourceAction) action).markUsed(true);
            }

            if (action instanceof ActionSequence) {
                boolean ok = containsReadText(((ActionSequence) action).actions);

                if (ok) {
                    result = true;
                }
            }
        }

        return result;
    }

    public final void reset() {
        block.finish();
    }

    @Override
    public final String getName() {
        return name;
    }

    public final void setType(ABTYPE type) {
        this.type = type;
    }

}
