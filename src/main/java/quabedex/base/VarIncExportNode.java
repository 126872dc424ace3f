package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * node of the export tree of the data description (VarInc): a block with an optional filter
 * condition and its children, or a question that writes its own variables
 */
final class VarIncExportNode {

	private VarIncExportNode parent;
	private String name;
	private String condition;
	private String text;
	private AbstractQuestion question;
	private List<VarIncExportNode> children = new LinkedList<>();

	/** a block node */
	VarIncExportNode(VarIncExportNode parent, String name, String condition) {
		this.parent = parent;
		this.name = name;
		this.condition = condition;
	}

	/** a question leaf */
	VarIncExportNode(VarIncExportNode parent, AbstractQuestion question) {
		this(parent, question.getName(), null);
		this.question = question;
	}

	/** the filter description written with the condition */
	final void setText(String text) {
		this.text = text;
	}

	final void addChild(VarIncExportNode child) {
		children.add(child);
	}

	/**
	 * writes the definitions of this subtree; filtered blocks are enclosed in setfilter/endfilter
	 *
	 * @return the merged output flags
	 */
	final OutputFlags export(VarIncSettings settings, LineBuffer buffer, String indent, Colmap colmap) {
		OutputFlags flags = new OutputFlags();
		String inner = indent;
		if (condition != null) {
			String info = text == null ? "" : " text \"" + text + "\"";
			buffer.addLine(String.format("%ssetfilter %s%s = %s;", indent, name, info, condition));
			inner = indent + "  ";
		}
		if (question != null) {
			if (question instanceof VarIncFactory) {
				OutputFlags f = ((VarIncFactory) question).create(settings, buffer, colmap, name, inner, true);
				if (f != null)
					flags.merge(f);
			} else {
				List<Question> cells = new LinkedList<>();
				question.collectQuestions(cells);
				for (Question q : cells) {
					OutputFlags f = q.export(settings, buffer, colmap, inner, true);
					if (f != null)
						flags.merge(f);
				}
			}
		}
		for (VarIncExportNode child : children) {
			flags.merge(child.export(settings, buffer, inner, colmap));
		}
		if (condition != null) {
			buffer.addLine(String.format("%sendfilter %s;", indent, name));
		}
		return flags;
	}
}
