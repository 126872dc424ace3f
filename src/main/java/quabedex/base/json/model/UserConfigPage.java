/*
 * Holds the user management page: labels from the resource map, a user list, and a description for
 * each user role. The constructor fills roleDescriptions from USERROLE.values(), so every role has
 * an entry before the page is used.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERROLE;

public class UserConfigPage extends Base
{
 private static final long serialVersionUID = -4893368967669881937L;
 
 /*
  * static strings
  * --------------------------------------------------------------
  */
 private final String mainHeader = Ressources.resourceMap.getText("TITLE_USER_MANAGEMENT");
 private final String txtCompany = Ressources.resourceMap.getText("TXT_COMPANY");
 private final String txtUser = Ressources.resourceMap.getText("TXT_NAME");
 private final String txtPassword = Ressources.resourceMap.getText("TXT_PASSWORD");
 private final String txtId = Ressources.resourceMap.getText("TXT_ID");
 private final String txtRole = Ressources.resourceMap.getText("TXT_USERROLE");
 private final String txtApiKey = Ressources.resourceMap.getText("TXT_API_KEY");
 private final String txtUserEdit = Ressources.resourceMap.getText("USER_EDIT");
 private final String txtGenerate = Ressources.resourceMap.getText("TXT_GENERATE");
 private final String txtCancel = Ressources.resourceMap.getText("TXT_CANCEL");
 private final String txtOk = Ressources.resourceMap.getText("TXT_OK");
 private final String txtUserNew = Ressources.resourceMap.getText("USER_NEW");
 private final String txtUserRemove = Ressources.resourceMap.getText("USER_REMOVE");
 
 private String msg;
 /**
  * Starts as an empty list in the constructor.
  */
 private List<LoginID> users;
 /**
  * Has one entry per USERROLE constant, each mapping to that role's getDescription().
  */
 private Map<USERROLE, String> roleDescriptions;

 public UserConfigPage()
 {
  super(UI_PAGE.userconfig);
  this.users=new LinkedList<>();
  this.roleDescriptions=new HashMap<>();
  // Filling the map from values() covers every role, so a role added to the enum appears here with
  // no change to this class.
  for (USERROLE role : USERROLE.values()) this.roleDescriptions.put(role, role.getDescription());
 }

}
