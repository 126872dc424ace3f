/*
 * Holds the quota menu page model: header, survey name, quota list, edit and data-menu flags, and
 * label texts. No constructor, setter or getter is declared, so every field keeps null or false
 * unless set by reflection.
 */
package quabedex.base.json.model;

import java.util.List;

import quabedex.base.QuotaEntity;

public class QuotaMenuPage extends Base {

	private static final long serialVersionUID = 625867364985641703L;

	private String mainHeader;
	private String survey;
	
	private List<QuotaEntity> quotas;
	
	private boolean isEditable;
	private boolean showDatamenu;
	
	private String txtActual;
	private String txtDeleteSelected;
	private String txtDescription;
	private String txtEditSelected;
	private String txtName;
	private String txtNoQuota;
	private String txtTarget;
	private String txtUsers;
	
	
}
