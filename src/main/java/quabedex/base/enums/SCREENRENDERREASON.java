package quabedex.base.enums;

/**
 * Anlass, aus dem ein Bildschirm gezeichnet wird.
 */
public enum SCREENRENDERREASON
{
	proceed, backwards, error, changelanguage, finished, postedit, cobrowse, other;

	/**
	 * @return true, wenn dieser Anlass einer der angegebenen ist.
	 */
	public boolean is(SCREENRENDERREASON... reasons) {
		for (SCREENRENDERREASON r : reasons) {
			if (r == this)
				return true;
		}
		return false;
	}
}
