/*
 * Models an error page whose header uses the TXT_INFO text and which collects log lines in the
 * order they are added.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class ErrorPage extends Base {
  private static final long serialVersionUID = 8880577114955021716L;
  private String mainHeader;
  private List<String> log;

  public ErrorPage() {
    super(UI_PAGE.error);

    this.mainHeader = Ressources.resourceMap.getText("TXT_INFO");
    this.log = new LinkedList<>();
  }

  /**
   * Any string, including null, is appended at the end.
   */
  public final void addLog(String s) {
    log.add(s);
  }

  public final void addAllLogs(List<String> logMessages) {
    // A null list is ignored; otherwise each message is appended in order, and duplicates are
    // kept.
    if (logMessages == null) {
      return;
    }
    for (String s : logMessages) {
      log.add(s);
    }
  }

}
