/*
 * Once execute has resolved the variables, stores the source text minus its last length characters
 * in the target; for example, 12345 with length 2 gives 123.
 */
package quabedex.base;

final class TrimEnd extends TrimOperation{

	TrimEnd(String targetName, String sourceName, int len) {
		super(targetName, sourceName, len);
	}

	@Override
	public final void run () {
		String source = this.source.toIntegerString();
		int len = source.length()-length;
		if (len>0){
			String result = source.substring(0, len);
			target.setTitle(result);
		}
	}

}
