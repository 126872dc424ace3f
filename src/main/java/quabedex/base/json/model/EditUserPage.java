/*
 * Models the user editing page. It holds localized labels, every USERROLE with its description at
 * the same array index, and, when a LoginID is given, that user's fields. The no-arg constructor
 * passes null, which leaves company, name, password, id, apiKey and role null, as for a new user.
 */
package quabedex.base.json.model;

import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERROLE;

public class EditUserPage extends Base {
  private static final long serialVersionUID = 5055688793588569277L;
  private final String mainHeader, txtApiKey, txtCompany, txtGenerate, txtId, txtMedium, txtName, txtPassword, txtPasswordInfo, txtUserrole,
          txtSave, txtStrong, txtWeak;
  private USERROLE[] userroles;
  private String[] roleDescriptions;
  /**
   * For a given user each of these is non-null, because null getter results are turned into empty
   * strings.
   */
  private String apiKey, company, id, name, password;
  private USERROLE role;
  private String msg;

  public EditUserPage() {
    this(null);
  }

  public EditUserPage(LoginID user) {
    super(UI_PAGE.edituser);

    // defaults
    mainHeader = Ressources.resourceMap.getText("TITLE_EDIT_USER");
    txtApiKey = Ressources.resourceMap.getText("TXT_API_KEY");
    txtCompany = Ressources.resourceMap.getText("TXT_COMPANY");
    txtGenerate = Ressources.resourceMap.getText("TXT_GENERATE");
    txtId = Ressources.resourceMap.getText("TXT_ID");
    txtMedium = Ressources.resourceMap.getText("MEDIUM");
    txtName = Ressources.resourceMap.getText("TXT_NAME");
    txtPassword = Ressources.resourceMap.getText("TXT_PASSWORD");
    txtPasswordInfo = Ressources.resourceMap.getText("PASSWORD_INFO");
    txtUserrole = Ressources.resourceMap.getText("TXT_USERROLE");
    txtSave = Ressources.resourceMap.getText("TXT_SAVE");
    txtStrong = Ressources.resourceMap.getText("STRONG");
    txtWeak = Ressources.resourceMap.getText("WEAK");

    if (user != null) {
      // Null values from the LoginID become empty strings, so an existing user's text fields never
      // hold null.
      company = user.getCompany() == null ? "" : user.getCompany();
      name = user.getName() == null ? "" : user.getName();
      password = user.getPasswd() == null ? "" : user.getPasswd();
      // A non-empty stored password is replaced by five asterisks, so the real value never reaches
      // the page; an empty password stays empty.
      if (!password.isEmpty()) {
        password = "*****"; // stored passwords are masked
      }
      id = user.getId() == null ? "" : user.getId();
      apiKey = user.getApikey() == null ? "" : user.getApikey();
      role = user.getRole();
    }

    userroles = USERROLE.values();
    // roleDescriptions[i] holds the description of userroles[i]; both follow enum declaration
    // order, so they match index by index.
    roleDescriptions = new String[userroles.length];
    for (int i = 0; i < userroles.length; i++) {
      roleDescriptions[i] = userroles[i].getDescription();
    }
  }

  public final void setMsg(String msg) {
    this.msg = msg;
  }

}
