package quabedex.base;

import java.io.File;

/**
 * ReadDataFile("file", "key"): reads a tab or semicolon separated data file of the survey; the first
 * line names the variables, the row whose first column equals the key (placeholders resolved at run time)
 * sets these variables
 */
final class TextVariableBinding implements Action {

	private String surveyId;
	private String fileName;
	private RessourceAccess access;
	private SurveyScriptCompiler script;
	private BaseText key;

	TextVariableBinding(String surveyId, String fileName, String searchKey, RessourceAccess access, SurveyScriptCompiler script) {
		this.surveyId = surveyId;
		this.fileName = fileName;
		this.access = access;
		this.script = script;
		this.key = new TextExpression("", searchKey, script);
	}

	@Override
	public final void execute(SurveyScriptCompiler compiler) {
		key.onLoad(compiler);
		if (!dataFile().exists())
			compiler.getLogger().reportDebugError(String.format("ReadDataFile(\"%s\") file not found", fileName));
	}

	private File dataFile() {
		return new File(access.getSurveyFolder(surveyId), fileName);
	}

	@Override
	public final void run() {
		File f = dataFile();
		if (!f.exists())
			return;
		LineBuffer lines = new LineBuffer();
		lines.loadFile(f, "UTF-8");
		lines.rewind();
		if (!lines.hasNext())
			return;
		String header = lines.next();
		String sep = header.indexOf('\t') >= 0 ? "\t" : ";";
		String[] names = header.split(sep, -1);
		String search = key.toString();
		while (lines.hasNext()) {
			String[] row = lines.next().split(sep, -1);
			if (row.length == 0 || !row[0].trim().equals(search))
				continue;
			for (int i = 1; i < names.length && i < row.length; i++) {
				Question q = script.getVariable(names[i].trim());
				if (q != null)
					q.setText(row[i]);
			}
			return;
		}
	}
}
