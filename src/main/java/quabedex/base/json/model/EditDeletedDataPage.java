/*
 * Models the page listing deleted cases of one survey, with localized labels for recovering them.
 * Unlike the data editing page, addDataset leaves each DataIdentifier unchanged and uses its lfd
 * directly as the map key, with no encryption.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.DataIdentifier;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class EditDeletedDataPage extends Base {
  private static final long serialVersionUID = -3912323304995331435L;
  private String mainHeader, msg, survey, title;
  /**
   * Keyed by lfd, so a duplicate lfd overwrites the earlier entry; HashMap gives no defined order.
   */
  private Map<String, DataIdentifier> datasets;
  private String txtBreaks, txtCase, txtClose, txtConfirm, txtRecover, txtRecoverCase, txtRecoverCaseRequest, txtNoDataAvailable, txtRespid, txtSave, txtSearch, txtStart, txtStatus;

  public EditDeletedDataPage(String survey) {
    super(UI_PAGE.editdeleteddata);

    mainHeader = Ressources.resourceMap.getText("TXT_EDIT_DELETED_DATA");
    txtBreaks = Ressources.resourceMap.getText("TXT_BREAKS");
    txtCase = Ressources.resourceMap.getText("TXT_CASE");
    // txtClose is read from the cancel key.
    txtClose = Ressources.resourceMap.getText("TXT_CANCEL");
    txtConfirm = Ressources.resourceMap.getText("TXT_YES_SURE");
    txtRecover = Ressources.resourceMap.getText("TXT_RECOVER");
    txtRecoverCase = Ressources.resourceMap.getText("TXT_RECOVER_CASE");
    txtRecoverCaseRequest = Ressources.resourceMap.getText("MSG_RECOVER_CASE");
    txtNoDataAvailable = Ressources.resourceMap.getText("TXT_AVAILABLE_DATASETS");
    txtRespid = Ressources.resourceMap.getText("TXT_RESPID");
    txtSave = Ressources.resourceMap.getText("TXT_SAVE");
    txtSearch = Ressources.resourceMap.getText("TXT_SEARCH");
    txtStart = Ressources.resourceMap.getText("TXT_START");
    txtStatus = Ressources.resourceMap.getText("TXT_STATUS");

    this.survey = survey;
    datasets = new HashMap<>();
  }

  public final void addDataset(DataIdentifier data) {
    // data.lfd is stored as it is; HashMap also accepts one null key.
    datasets.put(data.lfd, data);
  }

}
