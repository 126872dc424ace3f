/*
 * Builds the top-level export of a compiled survey from a SurveyScriptCompiler in one constructor
 * pass. It joins the lesson names, selects exportable variables and, when asked, text-replacement
 * variables, and wraps each child of the main block as a screen or a block. It then exports the
 * quota groups and adds the viewing-time variables that do not already appear in any quota group.
 * List fields stay null when nothing qualifies for them.
 */
package quabedex.base.json.export;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.Block;
import quabedex.base.NumericVariable;
import quabedex.base.QuotaRule;
import quabedex.base.Question;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.Variable.VARTYPE;
import quabedex.base.enums.QTYPE;

/**
 * Schnittstelle zum Generieren eines Json-Exports. Starte damit.
 */
public class JsonQuestionnaire {

    /**
     * The type is fixed to block for the questionnaire root.
     */
    private QTYPE type = QTYPE.block;

    private String defines;
    private List<JsonQElement> exported;
    private List<JsonQElement> main;

    private String lrs;

    private List<JsonQElement> quotagroups;
    private List<JsonQElement> quotavars;

    private List<JsonQElement> textReplacements;

    public JsonQuestionnaire(SurveyScriptCompiler compiler, List<String> lessons, boolean fullMarkup, boolean exportTextrepl) {

        defines = compiler.getSurveyArgsText();

        main = new LinkedList<JsonQElement>();

        lrs = "";

        // Lessons are joined with single spaces, so ["a", "b", "c"] gives "a b c" and an empty
        // list leaves "".
        if (!lessons.isEmpty()) {
            for (int i = 0; i < lessons.size(); i++) {
                lrs = lrs.concat(lessons.get(i));
                if (i + 1 < lessons.size()) {
                    lrs = lrs.concat(" ");
                }
            }
        }

        for (Question var : compiler.getVariables()) {
            Question item;
            // A variable is exported when it is exportable, not hidden and its name does not end
            // in ".duration"; exported stays null if none qualify.
            if ((item = var).isExportable() && !item.isHidden()) {
                if (!item.getName().endsWith(".duration")) {
                    if (exported == null) {
                        exported = new LinkedList<>();
                    }
                    exported.add(new JsonVariable(item, true));
                }
            }

            // This test is independent of the export test, so a GROUP or TEXTELEMENT variable can
            // appear in both lists.
            if (exportTextrepl && !item.isHidden()) {
                if (item.getVarType() == VARTYPE.GROUP || item.getVarType() == VARTYPE.TEXTELEMENT) {
                    if (this.textReplacements == null) {
                        this.textReplacements = new LinkedList<>();
                    }
                    this.textReplacements.add(new JsonVariable(item, true));
                }
            }
        }

        Block[] blocks;
        // Each direct child keeps its order: a final block becomes a JsonScreen built from its
        // question, any other block becomes a JsonBlock.
        for (Block t : blocks = compiler.mainBlock.getChildren()) {
            if (t.isFinal()) {
                main.add(new JsonScreen(t.getQuestion(), true));
            } else {
                main.add(new JsonBlock(t, true));
            }
        }

        Set<String> quotavarset = new HashSet<>();

        Map<String, QuotaRule> groups;
        // quotagroups stays null when there are no groups, and the loop below then adds nothing to
        // it.
        if ((groups = compiler.getQuotaGroups()).isEmpty() == false) {
            this.quotagroups = new LinkedList<>();
        }

        for (QuotaRule rule : groups.values()) {
            JsonQuotaGroup item2 = new JsonQuotaGroup(rule, true);
            this.quotagroups.add(item2);

            // The names of variables already exported inside a group are recorded so the
            // viewing-time pass does not list them again.
            for (JsonQElement sub : item2.getQuota()) {
                quotavarset.add(sub.name);
            }
        }

        Map<String, NumericVariable> map;
        // The list may be created here ahead of time; otherwise it is created on the first
        // variable that is not in a group.
        if ((map = compiler.getViewingTimeMap()).size() > quotavarset.size()) {
            this.quotavars = new LinkedList<>();
        }

        for (NumericVariable nv : map.values()) {

            if (!quotavarset.contains(nv.getName())) {
                if (this.quotavars == null) {
                    this.quotavars = new LinkedList<>();
                }
                this.quotavars.add(new JsonQuotaVar(nv, true));
            }

        }

    }

}
