/*
 * Exports a quota rule as its name plus one JsonQuotaVar for each of the rule's variables.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.NumericVariable;
import quabedex.base.QuotaRule;

/**
 * Json-Implementation for {@link QuotaRule}.
 */
public class JsonQuotaGroup extends JsonQElement {

    private List<JsonQElement> quota;

    /**
     * Crea el objecto.
     */
    public JsonQuotaGroup(QuotaRule rule, boolean noHTML) {
        super(rule.getName());

        quota = new LinkedList<JsonQElement>();

        // Variables keep the order in which the rule returns them.
        for (NumericVariable var : rule.getVariables()) {
            quota.add(new JsonQuotaVar(var, noHTML));
        }
    }

    /**
     * @return the quota
     */
    public final List<JsonQElement> getQuota() {
        return quota;
    }

}
