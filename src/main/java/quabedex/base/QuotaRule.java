/*
 * Decides whether a quota still has room by checking two sources: numeric counter variables and
 * CATI quota cells. The first constructor registers both from a token list, and the second leaves
 * them to be added one by one. evaluate fails as soon as an active counter has reached its cap or
 * a matching CATI pre-quota cell is full, and otherwise succeeds.
 */
package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;

public final class QuotaRule extends Condition implements Named {
  private SurveyScriptCompiler compiler;
  private String name;
  private LinkedList<NumericVariable> variables;
  private Map<String, CatiQuotaCell> quotas;

  public QuotaRule(String name, String remainder, SurveyScriptCompiler compiler) {
    super(null);

    this.compiler = compiler;
    this.name = name;

    variables = new LinkedList<>();
    quotas = new LinkedHashMap<>();

    Token[] ls = Token.tokenize(remainder);

    // A single list token is unwrapped so that its elements are looked up one by one.
    if (ls.length == 1 && ls[0] instanceof TokenList)
      ls = ((TokenList) ls[0]).getTokenArray();

    Question q;

    for (int i = 0; i < ls.length; i++) {
      q = compiler.getVariable(ls[i].getText());
      // Counters keep their order, cells are keyed by name so that a repeated name replaces the
      // earlier entry, and any other name is only reported.
      if (q != null && q instanceof NumericVariable)
        variables.add((NumericVariable) q);
      else if (q != null && q instanceof CatiQuotaCell)
        quotas.put(q.name, (CatiQuotaCell) q);
      else
        compiler.getLogger().reportDebugError("invalid variable: " + ls[i].getText());
    }
  }

  public QuotaRule(SurveyScriptCompiler compiler, String name) {
    super(null);

    this.compiler = compiler;
    this.name = name;

    variables = new LinkedList<>();
    quotas = new LinkedHashMap<>();
  }

  public final void addVariable(NumericVariable v) {
    variables.add(v);
  }

  public final void addQuota(CatiQuotaCell quotaCell) {
    quotas.put(quotaCell.name, quotaCell);
  }

  public final boolean containsQuota(CatiQuotaCell rit) {
    if (rit == null)
      return false;

    String s = rit.name;

    if (DataUtils.isAnyEmpty(s))
      return false;

    return quotas.containsKey(s);
  }

  @Override
  public final boolean evaluate() {
    NumericValue v, mx;
    for (NumericVariable nv : variables) {
      if (!nv.isActive()) {
        continue;
      }
      v = nv.getCount();
      if (v.isMissing())
        return false;
      mx = nv.getValue();
      // A counter is full once its value reaches the count: a value of 5 against a count of 5
      // fails the rule.
      if (mx.value >= v.value)
        return false;
    }

    // now check the quota stuff from the other source
    Map<String, CATIAPIStudyPreQuotaCell[]> preMap = new HashMap<>();

    String sid, knr;
    NumericValue nvv;

    Map<String, NumericValue> clients = new HashMap<>();

    for (CatiQuotaCell ss : quotas.values()) {
      // is actual cell entry identical to that value?
      sid = ss.getAddress();
      knr = ss.getCellName();

      // Each address is looked up once per evaluate call and reused for the other cells at that
      // address.
      if (!clients.containsKey(sid)) {
        clients.put(sid, ss.lookupCati());
      }

      nvv = clients.get(sid);
      // Only a cell whose name equals the value found at its address is checked against the
      // pre-quota list, which is also fetched once per address.
      if (nvv.isSet() && nvv.equals(new NumericValue(knr))) {

        if (!preMap.containsKey(sid)) {
          preMap.put(sid, CatiRequests.getPreQuotaCells(compiler, sid));
        }

        CATIAPIStudyPreQuotaCell[] cells2 = preMap.get(sid);
        for (CATIAPIStudyPreQuotaCell wt : cells2) {
          if (wt.value.equals(knr) && wt.currentWithSuccess >= wt.totalWanted)
            return false;
        }
      }
    }

    return true;
  }

  @Override
  public final String getName() {
    return name;
  }

  public final LinkedList<NumericVariable> getVariables() {
    return variables;
  }
}
