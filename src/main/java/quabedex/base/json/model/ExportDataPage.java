/*
 * Collects the texts, counts, lists and flags an export-data page needs for one survey. The many
 * text fields are looked up by key in Ressources.resourceMap each time an instance is built,
 * because field initializers run on every construction. Callers fill the rest through setters.
 * applyUserRights then switches off the colmap, varinc, download-table and native-data offers that
 * the login lacks rights for. Lists passed to the setters are kept as given, except the colmap
 * lines and the database tables, which are copied.
 */
package quabedex.base.json.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERRIGHT;

public class ExportDataPage extends Base {

	private static final long serialVersionUID = -8275388472992694214L;

	private String mainHeader = Ressources.resourceMap.getText("TITLE_DATA_EXPORT");
	private String headerColmap = Ressources.resourceMap.getText("HEADER_COLMAP");
	private String headerVarInc = Ressources.resourceMap.getText("HEADER_VARINC");
	private String headerNativeData = Ressources.resourceMap.getText("HEADER_NATIVE_DATA");
	
	private String colmapMissing = Ressources.resourceMap.getText("LABEL_COLMAP_MISSING");
	/**
	 * Text form of the colmap's modification time, written by setColmapLastModified; null until
	 * that is called.
	 */
	private String colmapLastModified;
	private VarIncSettings varIncSettings;
	
	/**
	 * Dataset counts shown on the page; each stays 0 unless its setter is called.
	 */
	private int numCompleted;
	private int numCancelled;
	private int numDeleted;
	private int numIgnored;

	private String titleOpnDownload = Ressources.resourceMap.getText("TITLE_OPN_MEDIA_EXPORT");
	private String txtAddVariables = Ressources.resourceMap.getText("TXT_ADD_VARIABLES");
	private String txtDelimiter = Ressources.resourceMap.getText("TXT_DELIMITER_OPN");
	private String txtExcludeCases = Ressources.resourceMap.getText("TXT_EXCLUDE_CASES");
	private String txtFeatureNA = Ressources.resourceMap.getText("TXT_FEATURE_NA_BRK");
	private String txtInsertDescription = Ressources.resourceMap.getText("TXT_INSERT_DESCRIPTION");
	private String txtDBContent = Ressources.resourceMap.getText("TXT_DB_CONTENT");
	private String txtLogfiles = Ressources.resourceMap.getText("LOGFILES");
	private String txtOpnOnly = Ressources.resourceMap.getText("OPN_ONLY");
	private String txtReloadDBs = Ressources.resourceMap.getText("TXT_RELOAD_DBS");
	private String txtRememberCases = Ressources.resourceMap.getText("TXT_REMEMBER_CASES");
	private String txtType = Ressources.resourceMap.getText("TXT_TYPE");
	private String txtUseRespid = Ressources.resourceMap.getText("USE_RESPID");
	
	private String enc_utf8 = "UTF-8";

	/**
	 * These offers start enabled and only applyUserRights turns them off. offerSPSS alone starts
	 * false and is set only through setOfferSPSS.
	 */
	private boolean offerColmap = true;
	private boolean offerDownloadTable = true;
	private boolean offerNativeData = true;
	private boolean offerSPSS;
	private boolean offerVarinc = true;
	
	private String ascii = Ressources.resourceMap.getText("TXT_ASCII");
	private String audio = Ressources.resourceMap.getText("TXT_AUDIO");
	private String cancelled = Ressources.resourceMap.getText("TXT_CANCELLED");
	private String completed = Ressources.resourceMap.getText("TXT_COMPLETED");
	private String csv = Ressources.resourceMap.getText("TXT_CSV");
	private String textcsv = Ressources.resourceMap.getText("TXT_AS_CSV");
	private String ignored = Ressources.resourceMap.getText("TXT_NODATA");
	private String misc = Ressources.resourceMap.getText("TXT_MISC");
	private String num = Ressources.resourceMap.getText("TXT_NO_DATASETS");
	private String opn = Ressources.resourceMap.getText("TXT_OPN");
	private String textopn = Ressources.resourceMap.getText("TXT_AS_OPN");
	private String photo = Ressources.resourceMap.getText("TXT_PHOTO");
	private String rescue = Ressources.resourceMap.getText("TXT_RESCUEDATA");
	private String spss = Ressources.resourceMap.getText("TXT_SPSS");
	private String video = Ressources.resourceMap.getText("TXT_VIDEO");
	private String refresh = Ressources.resourceMap.getText("DATAEXPORT_REFRESH");
	private String rebuild = Ressources.resourceMap.getText("DATAEXPORT_REBUILD");
	private String txtNoGTC = Ressources.resourceMap.getText("INFO_NO_GTC");
	
	private boolean triggerDownload;
	private String downloadTmpFile;
	
	private String survey;
	/**
	 * Null until setDbTables receives a non-empty map.
	 */
	private Map<Integer, List<String>> dbTables;
	private List<String> logfiles = new LinkedList<>();
	private List<String> errLog = new LinkedList<>();
	/**
	 * Null before loadColmap runs and after it gets a null buffer; an empty list means a buffer
	 * with no lines.
	 */
	private List<String> colmap;
	private List<String> exportTags;
	private List<String> metaNames;

	public ExportDataPage(final String survey) {
		super(UI_PAGE.exportdata);
		this.survey = survey;
		this.exportTags = new LinkedList<>();
	}

	/**
	 * Replaces the whole colmap with a new list built from the buffer's lines, so lines from an
	 * earlier call do not remain.
	 */
	public final void loadColmap(final LineBuffer lb) {

		if (lb == null) { 
			this.colmap = null;
			return;
		}
		this.colmap = new LinkedList<>();
		for (String line : lb.toArray()) { this.colmap.add(line); }
	}

	/**
	 * Renders the time as day.month.year hours:minutes:seconds on a 24-hour clock, in the JVM's
	 * default time zone; a null date is shown as "-". A new formatter is made on each call, so no
	 * SimpleDateFormat instance, which is not thread-safe, is shared between callers.
	 */
	public final void setColmapLastModified(final Date date) {
		if (date == null) { this.colmapLastModified = "-"; return; }
	    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		this.colmapLastModified = formatter.format(date); 
	}
	
	public final void setLogfiles(List<String> logfiles) { this.logfiles = logfiles; }
	/**
	 * An empty map leaves the previous value untouched (null at first), and a null map throws
	 * NullPointerException. Otherwise the map is copied shallowly: later puts into the caller's
	 * map don't show here, but the inner lists are still shared.
	 */
	public final void setDbTables(Map<Integer, List<String>> dbTables) {
		if (dbTables.isEmpty()) { return; }
		this.dbTables = new HashMap<>(dbTables);
	}
	public final void setExportTags(List<String> exportTags) { this.exportTags = exportTags; }
	public final void setMetaNames(List<String> metaNames) { this.metaNames = metaNames; }
	public final void setOfferSPSS(boolean offerSPSS) { this.offerSPSS = offerSPSS; }
	public final void setVarIncSettings(VarIncSettings vis) { this.varIncSettings = vis; }
	public final void setNumCompleted(int numCompleted) { this.numCompleted = numCompleted; }
	public final void setNumCancelled(int numCancelled) { this.numCancelled = numCancelled; }
	public final void setNumDeleted(int numDeleted) { this.numDeleted = numDeleted; }
	public final void setNumIgnored(int numIgnored) { this.numIgnored = numIgnored; }

	/**
	 * Only clears offers and never restores them, so a page built for one login must not be reused
	 * for a login with more rights. Missing editsurvey hides both colmap and varinc; exportdata
	 * governs the download table and editdatasets the native data. A null loginID throws
	 * NullPointerException.
	 */
	public final void applyUserRights(LoginID loginID) {
		if (!loginID.hasRight(USERRIGHT.editsurvey)) { 
			this.offerColmap = false;
			this.offerVarinc = false;
		}
		if (!loginID.hasRight(USERRIGHT.exportdata)) { this.offerDownloadTable = false; }
		if (!loginID.hasRight(USERRIGHT.editdatasets)) { this.offerNativeData = false; }
	}
	
	public final void setTriggerDownload(boolean triggerDownload) { this.triggerDownload = triggerDownload; }
	public final void setDownloadTmpFile(String filename) { this.downloadTmpFile = filename; }
	/**
	 * Replaces the default empty list, so passing null leaves errLog null.
	 */
	public final void setErrLog(List<String> errLog) { this.errLog = errLog; }

}
