/*
 * Carries a single boolean result of a voting command, which defaults to false.
 */
package quabedex.base.json.model;

public class VotingCommandReturn extends Base
{
 private static final long serialVersionUID = -3410069800610370409L;
 private boolean result;
}
