package quabedex.base;

// scheduled load action for an .lrs text ressource
final class ReadTextRessourceAction implements Action {

	private String ressourceName;
	private SurveyScriptCompiler script;
	private boolean used;

	/**
	 * The ReadTextRessource action
	 * @param ressourceName the ressource name as string
	 * @param compiler the script
	 */
	ReadTextRessourceAction(String ressourceName,SurveyScriptCompiler compiler) {
		this.ressourceName=ressourceName;
		this.script=compiler;
	}

	@Override
	public final void execute(SurveyScriptCompiler compiler) {
		// The survey id is used as the folder name when checking that the resource is available.
		String lang=script.getSurveyId();
		// sanity check
		if(!ressourceName.toLowerCase().endsWith(".lrs"))
			script.getLogger().reportDebugError(String.format("ReadTextRessource(\"%s\") needs to be an .lrs file",ressourceName));
		// Both checks only report problems; the action stays scheduled either way.
		if(!script.getResourceAccess().isEnabled(lang,ressourceName))
				script.getLogger().reportDebugError(String.format("ReadTextRessource(\"%s\") file not found",ressourceName));
	}

	public final void markUsed(boolean used) {
		this.used=true;
	}

	@Override
	public final void run() {
		// Once markUsed has been called, run no longer loads the resource.
		if(!used)
			script.loadRow(ressourceName);
	}
}
