/*
 * Builds a tree of named chapters in which every node is also a list of entry identifiers assigned
 * to it. addChapters inserts a label path below the root and creates missing nodes, while
 * addChaptersFromMap only files each identifier into nodes whose full path already exists.
 * toStatements then walks the tree depth first and emits one CHAPTER statement per node that holds
 * entries.
 */
package quabedex.base;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.misc.DataUtils;

public class ChapterNode extends LinkedList<String>
{
	private static final long serialVersionUID = -8441846388831439221L;
	
	private ChapterNode parent;
	private LinkedList<ChapterNode> subChapters;
	private String name;
	
	/**
	 * The root is nameless, so buildPath leaves it out of every path.
	 */
	public ChapterNode(String rootName)
	{
		this(null, null);
	}
	
	private ChapterNode(String name, ChapterNode parent)
	{
		this.name = name;
		this.parent = parent;
		this.subChapters = new LinkedList<ChapterNode>();
	}
	
	private List<String> buildPath()
	{
		List<String> path = new LinkedList<String>();
		if (parent != null)
			path.addAll(parent.buildPath());
		
		if (! DataUtils.isAnyEmpty(name))
			path.add(name);
		
		return path;
	}
	
	private ChapterNode findRoot()
	{
		ChapterNode node = this;
		while (! (node.parent == null))
			node = node.parent;
		return node;
	}
	
	public final void addChapters(List<NamedLabel> labels)
	{
		if ((labels == null) || (labels.isEmpty()))
			return;
		
		String[] path = new String[labels.size()];
		for (int i = 0; i < labels.size(); i++)
		{
			path[i] = labels.get(i).getLabel();
		}
		findRoot().addPath(path);
	}
	
	/**
	 * Walks one level per path element, reusing a child with the same name or creating one. The
	 * contains check matches by name through equals, so it also reuses a child whose name is null,
	 * which findChild never returns.
	 */
	private void addPath(String[] path)
	{
		String name;
		ChapterNode ref = this;
		ChapterNode chapter;
		while ( (path != null) && (path.length != 0) )
		{
			name = path[0];
			if ( (chapter = ref.findChild(name)) == null)
			{
				chapter = new ChapterNode(name, ref);
				if (!ref.subChapters.contains(chapter))
					ref.subChapters.add(chapter);
				else
					chapter = ref.subChapters.get(ref.subChapters.indexOf(chapter));
			}
			if (path.length > 1)
			{
				path = Arrays.copyOfRange(path, 1, path.length);
				ref = chapter;
			}
			else
				return;
		}
	}
	
	public final void addChaptersFromMap(Map<String, String[]> chapterMap)
	{
		if (chapterMap == null)
			return;
		
		ChapterNode ref;
		String lfd;
		Iterator<String> iter = chapterMap.keySet().iterator();
		while (iter.hasNext())
		{
			lfd = iter.next();
			ref = findRoot();
			ref.addChapterItem(lfd, chapterMap.get(lfd));
		}
	}
	
	/**
	 * Stops silently at the first path element that has no matching child, so identifiers for
	 * unknown chapters are dropped; an identifier is added to a node only once.
	 */
	private void addChapterItem(String lfd, String[] pathNames)
	{
		if ( (lfd == null) || (pathNames == null) || (pathNames.length == 0) )
			return;
		
		String name;
		ChapterNode ref = this;
		ChapterNode chapter;
		while (pathNames.length != 0)
		{
			name = pathNames[0];
			if ( (chapter = ref.findChild(name)) == null)
				return;
			if (pathNames.length > 1)
			{
				pathNames = Arrays.copyOfRange(pathNames, 1, pathNames.length);
				ref = chapter;
			}
			else
			{
				if (!chapter.contains(lfd))
					chapter.add(lfd);
				return;
			}
		}
	}
	
	private ChapterNode findChild(String name)
	{
		Iterator<ChapterNode> iter = subChapters.iterator();
		ChapterNode ref = null;
		while (iter.hasNext())
		{
			ref = iter.next();
			if ( (ref.name != null) && (ref.name.equals(name)))
				return ref;
		}
		return null;
	}
	
	@Override
	public boolean equals(Object what)
	{
		// Equality depends on the name alone and replaces the list comparison of LinkedList, so
		// two nodes with different entries but the same name are equal.
		if (! (what instanceof ChapterNode))
			return false;
		
		ChapterNode other = (ChapterNode) what;
		if ( (this.name == null) ^ (other.name == null))
			return false;
		if ( (this.name == null) && (other.name == null))
			return true;
		return this.name.equals(other.name);
	}
	
	public final List<String> toStatements()
	{
		List<String> statements = new LinkedList<String>();
		List<String> path = buildPath();
		String statement;
		String chapterName;
		
		// Example: a node B under A holding entries 3 and 7 gives CHAPTER 3 7 = followed by
		// DataUtils.toJson of the path [A, B] and a semicolon. Nodes without entries emit nothing
		// but still recurse into their sub-chapters.
		if (isEmpty() || path.isEmpty())
			statement = null;
		else
		{
			// builds the chapter statement from the entries of this node and its path
			chapterName = "";
			for (String part : this)
			{
				if (! chapterName.isEmpty())
					chapterName += " ";
				chapterName += part;
			}
			statement = String.format("CHAPTER %s = %s;", chapterName, DataUtils.toJson(path));
		}
		
		if (statement != null)
			statements.add(statement);
		
		// build subchapter statements
		for (ChapterNode node : subChapters)
		{
			statements.addAll(node.toStatements());
		}
		return statements;
	}
}
