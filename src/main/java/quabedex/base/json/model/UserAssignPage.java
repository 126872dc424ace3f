/*
 * Lists users for a survey in two groups, assigned and not assigned, each holding copies whose
 * password is set to null. The labels come from the resource map when the page is built.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class UserAssignPage extends Base
{
 private static final long serialVersionUID = -4893368967669881937L;
 
 /*
  * static strings
  * --------------------------------------------------------------
  */
 private final String mainHeader = Ressources.resourceMap.getText("TITLE_USER_ASSIGN");
 private final String txtCompany = Ressources.resourceMap.getText("TXT_COMPANY");
 private final String txtUser = Ressources.resourceMap.getText("TXT_NAME");
 private final String txtSave = Ressources.resourceMap.getText("TXT_SAVE");
 
 private String survey;
 
 /**
  * The two lists never share an entry, because addUser puts each call's copy into only one of
  * them.
  */
 private List<LoginID> assignedUsers, users;

 public UserAssignPage(String survey)
 {
  super(UI_PAGE.userassign);
  this.survey=survey;
  assignedUsers=new LinkedList<>();
  users=new LinkedList<>(); // users that are not assigned
 }
 
 
 /**
  * The password is cleared on the new object, not on the passed user, and the copy goes into
  * assignedUsers or users according to the flag.
  */
 public final void addUser(LoginID user, boolean assigned)
 {
  // copy without the password
  LoginID newUser = new LoginID(user);
  newUser.setPasswd((String)null);
  if (assigned) assignedUsers.add(newUser); else users.add(newUser);
 }


} //user assign page
