/*
 * Carries a list of voting clients; the field stays null because nothing shown sets it.
 */
package quabedex.base.json.model;

import de.jalvivan.q.voting.model.VotingClient;

import java.util.List;

public class VotingClients extends Base
{
 private static final long serialVersionUID = 6526494269713713303L;
 private List<VotingClient> clients;
}
