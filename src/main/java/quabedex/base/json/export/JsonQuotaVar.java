/*
 * Exports a numeric variable together with its count value as the quota target.
 */
package quabedex.base.json.export;

import quabedex.base.NumericVariable;

/**
 * Json-Implementation for {@link NumericVariable}.
 */
public class JsonQuotaVar extends JsonQElement {

    private double target;

    /**
     * Crea el objecto.
     */
    public JsonQuotaVar(NumericVariable var, boolean fullmarkup) {
        super(var, fullmarkup);
        target = var.getCount().value;

    }

}
