/*
 * Models the data editing page for one survey. The constructor loads localized labels, stores the
 * survey, decides from the build config whether printing is offered, and starts an empty dataset
 * map. addDataset files each DataIdentifier under its plain lfd value and overwrites the object's
 * lfd with AesCipher.encryptPair of that value and the survey. As a result, the map keys stay
 * plain while the stored objects carry the encrypted form.
 */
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
  /**
   * Keyed by the unencrypted lfd; a second dataset with the same lfd replaces the first.
   */
  private Map<String, DataIdentifier> datasets;
  private String txtBreaks, txtCancel, txtCase, txtClose, txtConfirm, txtDelete, txtDeleteCase, txtDeleteCaseRequest, txtEdit, txtInfomail, txtNoDataAvailable, txtMultiDelete, txtMultiDeleteInfo, txtPrint, txtRespid, txtSave, txtSearch, txtStart, txtStatus, txtView;
  private boolean offerPrint;

  public EditDataPage(String survey) {
    super(UI_PAGE.editdata);

    mainHeader = Ressources.resourceMap.getText("TXT_EDIT_DATA");
    txtBreaks = Ressources.resourceMap.getText("TXT_BREAKS");
    txtCancel = Ressources.resourceMap.getText("TXT_CANCEL");
    txtCase = Ressources.resourceMap.getText("TXT_CASE");
    // txtClose reads the same cancel key as txtCancel.
    txtClose = Ressources.resourceMap.getText("TXT_CANCEL");
    txtConfirm = Ressources.resourceMap.getText("TXT_YES_SURE");
    txtDelete = Ressources.resourceMap.getText("TXT_DELETE");
    txtDeleteCase = Ressources.resourceMap.getText("TXT_DELETE_CASE");
    txtDeleteCaseRequest = Ressources.resourceMap.getText("MSG_DELETE_CASE");
    txtEdit = Ressources.resourceMap.getText("TXT_EDIT");
    txtInfomail = Ressources.resourceMap.getText("TXT_INFOMAIL");
    txtNoDataAvailable = Ressources.resourceMap.getText("TXT_AVAILABLE_DATASETS");
    txtMultiDelete = Ressources.resourceMap.getText("TXT_MULTIDELETE");
    txtMultiDeleteInfo = Ressources.resourceMap.getText("MSG_MULTIDELETE_CASES");
    txtPrint = Ressources.resourceMap.getText("TXT_PRINT");
    txtRespid = Ressources.resourceMap.getText("TXT_RESPID");
    txtSave = Ressources.resourceMap.getText("TXT_SAVE");
    txtSearch = Ressources.resourceMap.getText("TXT_SEARCH");
    txtStart = Ressources.resourceMap.getText("TXT_START");
    txtStatus = Ressources.resourceMap.getText("TXT_STATUS");
    txtView = Ressources.resourceMap.getText("TXT_VIEW");

    this.survey = survey;

    // Printing is offered only when BuildConfig reports a client build.
    this.offerPrint = BuildConfig.isClientBuild();
    datasets = new HashMap<>();
  }

  public final void addDataset(DataIdentifier data) {
    // The plain value is saved first because the next line overwrites it, and it is still needed
    // as the map key.
    String lfd = data.lfd;
    // Changes the caller's object: afterwards data.lfd holds the encrypted pair, so adding the
    // same object a second time would encrypt the already encrypted value and store it under that
    // value as key.
    data.lfd = AesCipher.encryptPair(data.lfd, survey);
    datasets.put(lfd, data);
  }

}
