package quabedex.base.tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quabedex.base.TokenProvider;
import quabedex.base.misc.FolderSnapshot;

/**
 * A survey script read once and kept in memory: replays its statements
 * as a {@link TokenProvider} until it expires.
 */
public final class CachedSkriptReader implements TokenProvider {

	/** unused readers expire after 30 minutes */
	private static final long EXPIRY_MILLIS = 30 * 60 * 1000L;

	private final String name;
	private final String[] animations;
	private final FolderSnapshot sourceFiles;
	private final List<TokenList> statements;
	private int position;
	private long lastUse;

	/**
	 * Reads all statements of a script.
	 * @param name the survey name
	 * @param animations the arguments the script was read with
	 * @param sourceFiles the script files as they were when read
	 * @param source the statements
	 * @throws IOException read error
	 * @throws TokenizerException parse error
	 */
	public CachedSkriptReader(String name, String[] animations, FolderSnapshot sourceFiles, TokenProvider source)
			throws IOException, TokenizerException {
		this.name = name;
		this.animations = animations == null ? new String[0] : animations;
		this.sourceFiles = sourceFiles;
		this.statements = new ArrayList<>();
		while (source.hasNext()) {
			TokenList tl = source.nextToken();
			if (tl != null)
				statements.add(tl);
		}
		this.lastUse = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public String getAnimations() {
		return String.join(" ", animations);
	}

	public FolderSnapshot getSourceFiles() {
		return sourceFiles;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - lastUse > EXPIRY_MILLIS;
	}

	public boolean matches(String surveyName, String[] args) {
		return name.equalsIgnoreCase(surveyName) && Arrays.equals(animations, args == null ? new String[0] : args);
	}

	/**
	 * Marks the reader as used and starts the replay from the first statement.
	 * @return a reader of its own over the statements, so that interviews compiled at once don't share the position
	 */
	public synchronized CachedSkriptReader touch() {
		lastUse = System.currentTimeMillis();
		return new CachedSkriptReader(this);
	}

	private CachedSkriptReader(CachedSkriptReader cached) {
		this.name = cached.name;
		this.animations = cached.animations;
		this.sourceFiles = cached.sourceFiles;
		this.statements = cached.statements;
		this.lastUse = cached.lastUse;
	}

	/**
	 * Steps back one statement, so that the last one is read again.
	 */
	@Override
	public synchronized void reset() {
		if (position > 0)
			position--;
	}

	@Override
	public synchronized TokenList nextToken() {
		return position < statements.size() ? statements.get(position++) : null;
	}

	@Override
	public synchronized boolean hasNext() {
		return position < statements.size();
	}

	@Override
	public String toString() {
		return name + " [" + getAnimations() + "]";
	}
}
