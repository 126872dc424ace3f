/*
 * Once execute has resolved the variables, stores the source text minus its first length
 * characters in the target; for example, 12345 with length 2 gives 345.
 */
package quabedex.base;

final class TrimFront extends TrimOperation{

	TrimFront(String targetName, String sourceName, int len) {
		super(targetName, sourceName, len);
	}

	@Override
	public final void run () {
		String source = this.source.toIntegerString();
		if (source.length()>length){
			String result = source.substring(length);
			target.setTitle(result);
		}
	}

}
