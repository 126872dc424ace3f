package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.BuildConfig;
import quabedex.base.DataIdentifier;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.misc.AesCipher;

public class EditDataPage extends Base {
  private static final long serialVersionUID = -3912323304995331435L;
  private String mainHeader, msg, survey, title;
  private Map<String, DataIdentifier> datasets;
  private String txtBreaks, txtCancel, txtCase, txtClose, txtConfirm, txtDelete, txtDeleteCase, txtDeleteCaseRequest, txtEdit, txtInfomail, txtNoDataAvailable, txtMultiDelete, txtMultiDeleteInfo, txtPrint, txtRespid, txtSave, txtSearch, txtStart, txtStatus, txtView;
  private boolean offerPrint;

  public EditDataPage(String survey) {
    super(UI_PAGE.editdata);

    mainHeader = Ressources.resourceMap.lookup("TXT_EDIT_DATA");
    txtBreaks = Ressources.resourceMap.lookup("TXT_BREAKS");
    txtCancel = Ressources.resourceMap.lookup("TXT_CANCEL");
    txtCase = Ressources.resourceMap.lookup("TXT_CASE");
    txtClose = Ressources.resourceMap.lookup("TXT_CANCEL");
    txtConfirm = Ressources.resourceMap.lookup("TXT_YES_SURE");
    txtDelete = Ressources.resourceMap.lookup("TXT_DELETE");
    txtDeleteCase = Ressources.resourceMap.lookup("TXT_DELETE_CASE");
    txtDeleteCaseRequest = Ressources.resourceMap.lookup("MSG_DELETE_CASE");
    txtEdit = Ressources.resourceMap.lookup("TXT_EDIT");
    txtInfomail = Ressources.resourceMap.lookup("TXT_INFOMAIL");
    txtNoDataAvailable = Ressources.resourceMap.lookup("TXT_AVAILABLE_DATASETS");
    txtMultiDelete = Ressources.resourceMap.lookup("TXT_MULTIDELETE");
    txtMultiDeleteInfo = Ressources.resourceMap.lookup("MSG_MULTIDELETE_CASES");
    txtPrint = Ressources.resourceMap.lookup("TXT_PRINT");
    txtRespid = Ressources.resourceMap.lookup("TXT_RESPID");
    txtSave = Ressources.resourceMap.lookup("TXT_SAVE");
    txtSearch = Ressources.resourceMap.lookup("TXT_SEARCH");
    txtStart = Ressources.resourceMap.lookup("TXT_START");
    txtStatus = Ressources.resourceMap.lookup("TXT_STATUS");
    txtView = Ressources.resourceMap.lookup("TXT_VIEW");

    this.survey = survey;

    this.offerPrint = BuildConfig.isClientBuild();
    datasets = new HashMap<>();
  }

  public final void addDataset(DataIdentifier data) {
    String lfd = data.lfd;
    data.lfd = AesCipher.encryptPair(data.lfd, survey);
    datasets.put(lfd, data);
  }

}
