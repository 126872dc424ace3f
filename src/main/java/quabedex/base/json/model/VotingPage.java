/*
 * Holds the voting page state for a survey: header, message, success flag and a limit. No
 * constructor or setter is shown, so all fields keep their defaults.
 */
package quabedex.base.json.model;

public class VotingPage extends Base
{
 private static final long serialVersionUID = 4722769355746021152L;
 /*
  * headers
  * --------------------------------------------------------------
  */
 private String mainHeader;
 private String survey;
 private String msg;
 private boolean success;
 private int limit;

}
