/*
 * Returns 1 when the resource access reports the misc media file for this question's current value
 * as synced for the survey and study, and 0 otherwise.
 */
package quabedex.base;

import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;

/**
 * 
 * Prüft, ob Multimediafile verfügbar (synchronisiert) ist.
 * Liefert 1, wenn ja, sonst 0  
 * 
 *
 */
final class MediaExistsCheck extends UnaryFunction {

	/**
	 * 
	 * @param t - Token[]
	 * @param manager - SurveyScriptCompiler
	 */
	MediaExistsCheck(Token[] t, SurveyScriptCompiler manager) {
		super(t, manager);
	}

	@Override
	public final NumericValue getValue() {
		
		final RessourceAccess ra = this.context.getResourceAccess();
		final String sid = this.context.getSurveyId();
		final String sname = this.context.getStudyId();
		final String envi = this.context.environment.getName();
		final String qname = ((Question) this.value).getName();
		
		String key=FileUtils.buildMediaPath(MEDIA_TYPE.misc,envi, sname, qname);
		// The key is the misc media path for the environment, study and question name, with the
		// value's integer text appended after FileUtils.toSafeName converts it.
		int sync=ra.isSynced(sid,sname, key.concat(FileUtils.toSafeName(this.value.toIntegerString())))?1:0;
		
		return new NumericValue(sync);
	}
}
