package quabedex.base;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources.VARINC_TYPE;

/**
 * Options for writing the var.inc of a survey; stored by Java serialization in
 * <code>gtc/var.inc.ser</code> and shown on the var.inc page.
 */
public class VarIncSettings implements Serializable {
	private static final long serialVersionUID = 4710839214663019752L;

	private VARINC_TYPE type = VARINC_TYPE.NORMAL;
	private boolean deleteHTML;
	private boolean writeComments;
	private boolean spssExcludeDicho;
	private boolean spssExcludeMulti;
	/** the .lrs file whose texts are written, null for the original script */
	private String languageRessourceFile;

	/* filled when loaded: state of the survey's files */
	private List<String> lrsFiles = new LinkedList<String>();
	private boolean varIncExists;
	private Date varIncLastModified;

	public VarIncSettings() {
	}

	/**
	 * Completes an instance read from an older serialized file.
	 */
	public final void init() {
		if (this.lrsFiles == null) {
			this.lrsFiles = new LinkedList<String>();
		}
		if (this.type == null) {
			this.type = VARINC_TYPE.NORMAL;
		}
	}

	public final void setType(VARINC_TYPE type) {
		this.type = type;
	}

	public final void setDeleteHTML(boolean deleteHTML) {
		this.deleteHTML = deleteHTML;
	}

	public final void setWriteComments(boolean writeComments) {
		this.writeComments = writeComments;
	}

	public final boolean isSpssExcludeDicho() {
		return spssExcludeDicho;
	}

	public final void setSpssExcludeDicho(boolean spssExcludeDicho) {
		this.spssExcludeDicho = spssExcludeDicho;
	}

	public final boolean isSpssExcludeMulti() {
		return spssExcludeMulti;
	}

	public final void setSpssExcludeMulti(boolean spssExcludeMulti) {
		this.spssExcludeMulti = spssExcludeMulti;
	}

	public final String getLanguageRessourceFile() {
		return languageRessourceFile;
	}

	public final void setLanguageRessourceFile(String languageRessourceFile) {
		this.languageRessourceFile = languageRessourceFile;
	}

	public final void clearLrsFiles() {
		this.lrsFiles.clear();
	}

	public final void addLrsFile(String name) {
		this.lrsFiles.add(name);
	}

	public final void setVarIncExists(boolean varIncExists) {
		this.varIncExists = varIncExists;
	}

	public final void setVarIncLastModified(Date varIncLastModified) {
		this.varIncLastModified = varIncLastModified;
	}
}
