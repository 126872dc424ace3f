package quabedex.base;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * FieldSpec associates a variable with its placement and formatting in exported data.<br>
 * Instances of this class are constructed from a field specification string
 * <code>
 * name start end count format [datatype]
 * </code>
 * <br>
 * A format containing <em>text</em> marks a text field, the format <em>plot</em> marks a field
 * holding coordinates; any other format is used as a DecimalFormat pattern.<br>
 * A specification with a single value (<code>name value</code> or <code>name - value</code>)
 * describes an open field. The special names <em>__maxcol</em> and <em>__missing</em> carry
 * a single number instead.
 */
public final class FieldSpec {
	/**
	 * For __maxcol and __missing, start holds their single number rather than a column.
	 */
	private int start;
	private int end;
	private int count;
	private String name;
	private String format;
	private DATATYPE dataType;
	private boolean valid;
	private boolean open;
	private boolean text;
	private boolean maxColumn;
	private boolean missing;
	private DecimalFormat decimalFormat;

	/**
	 * Create a new FieldSpec object from a string representation.
	 * @param specificationString A specification line.
	 */
	public FieldSpec(final String specificationString) {
		Token[] dataDtx;

		// If the string counts as empty, valid stays false, so formatRow, formatHeaders and
		// toString return empty strings.
		if (!DataUtils.isAnyEmpty(new String[] { specificationString })) {
			dataDtx = Token.tokenize(specificationString);
			name = dataDtx[0].getText();
			dataType = DATATYPE.unknown;
			// Two tokens, or three with a kind-10 middle token, form the single-value case handled
			// after this block. Every other shape is parsed here.
			if (!(dataDtx.length == 2 || (dataDtx.length == 3 && dataDtx[1].getKind() == 10))) {
				// Only 5 or 6 tokens are accepted (name start end count format [datatype]). Any
				// other length leaves the spec invalid.
				if ((dataDtx.length == 5) || (dataDtx.length == 6)) {
					valid = true;
					// parseInt clears valid on a non-numeric value, but the remaining fields are
					// still read.
					start = parseInt(dataDtx[1].getText());
					end = parseInt(dataDtx[2].getText());
					count = parseInt(dataDtx[3].getText());
					format = dataDtx[4].getText();
					text = format.contains("text");
					// Text and plot formats get no DecimalFormat, so getDecimalFormat() returns
					// null for them.
					if (!text && !isPlot()) {
						decimalFormat = new DecimalFormat(format, Ressources.DECIMAL_SYMBOLS);
					}
					if (dataDtx.length == 6) {
						// An unknown datatype name keeps DATATYPE.unknown, and the spec stays
						// valid.
						try {
							dataType = DATATYPE.valueOf(dataDtx[5].getText());
						} catch (final Exception e) {
							return;
						}
					}

				}
				return;
			}
			String historyArg;
			// In the three-token form the third token gets a leading minus, so a value 5 becomes
			// "-5".
			historyArg = dataDtx.length == 2 ? dataDtx[1].getText() : "-" + dataDtx[2].getText();
			valid = true;
			// Any other name becomes an open field. Its value is not kept.
			open = true;
			// __maxcol and __missing are single-value specs. They are not open and keep their
			// number in start.
			if (name.equals("__maxcol")) {
				maxColumn = true;
				open = false;
				start = parseInt(historyArg);
				return;
			}
			if (name.equals("__missing")) {
				missing = true;
				open = false;
				start = parseInt(historyArg);
				return;
			}
		}
	}

	/**
	 * Returns 0 and marks the spec invalid when arg is not an integer.
	 */
	private int parseInt(final String arg) {
		int rc = 0;
		try {
			rc = Integer.parseInt(arg);
		} catch (final NumberFormatException e) {
			valid = false;
		}
		return rc;
	}

	/**
	 * @return the start
	 */
	public final int getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public final int getEnd() {
		return end;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return the count
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * @return the open
	 */
	public final boolean isOpen() {
		return open;
	}

	/**
	 * Check if a variable is a plot variable
	 * @return true if the variable holds plot data
	 */
	public final boolean isPlot() {
		if (format != null && format.equals("plot")) {
			return true;
		}
		return false;
	}

	/**
	 * @return the text
	 */
	public final boolean isText() {
		return text;
	}

	/**
	 * Return the NumberFormat related to the variable. This is null for
	 * text and plot fields.
	 * @return The DecimalFormat created for the variable.
	 */
	public final DecimalFormat getDecimalFormat() {
		return decimalFormat;
	}

	/**
	 * Formats this field's cells for one data row, each cell followed by the delimiter. Invalid or
	 * __maxcol specs and a null surveyInfo yield "". A variable that is not found counts as an
	 * empty value.
	 */
	public final String formatRow(final SurveyInfo surveyInfo, final char delimiter) {
		final DataEntity value;
		String dataValue;

		if (!valid || maxColumn) {
			return "";
		}
		if (surveyInfo == null) {
			return "";
		}

		dataValue = (value = surveyInfo.findVariable(name)) == null ? "" : value.getValue();

		// a text answer, or an open question
		if (text || open) {
			// Quotes inside the value are doubled, so a"b is written as "a""b".
			return "\"" + dataValue.replaceAll("\"", "\"\"") + "\"" + delimiter;
		}
		// Numbers
		String localRc = "";
		if (isPlot()) {
			List<Coordinates> values = new LinkedList<Coordinates>();
			try {
				// JSON that is null or fails to parse leaves an empty list, so only the counter
				// and empty cells are written.
				values = (List<Coordinates>) DataUtils.fromJson(dataValue, new CoordinatesListType2(this).getType());
				if (values == null) {
					values = new LinkedList<Coordinates>();
				}
			} catch (Exception e) {
			}

			int n;
			// count covers one counter column plus two columns per point, so at most (count - 1) /
			// 2 points fit and any extra points are dropped. For example, count 7 leaves room for
			// 3 points.
			if ((n = (this.count - 1) / 2) > values.size()) {
				n = values.size();
			}

			localRc += String.format("%d%c", n, delimiter);

			for (int i = 0; i < n; i++) {
				Coordinates coords;
				coords = values.get(i);
				localRc += String.format("%d%c", coords.getX(), delimiter);
				localRc += String.format("%d%c", coords.getY(), delimiter);
			}
			// Pads unused x/y slots with bare delimiters, so every row has 1 + 2 * ((count - 1) /
			// 2) cells. For example, count 7 with one point writes the counter, x and y, then 4
			// empty cells.
			for (int i = (n * 2) + 1; i < ((this.count - 1) / 2) * 2 + 1; i++) {
				localRc += String.valueOf(delimiter);
			}

		} else {
			// Whitespace-separated items fill the count columns in order. Missing or non-numeric
			// items leave an empty cell, and items beyond count are ignored.
			String[] items = dataValue.split("\\s");

			for (int i = 0; i < count; i++) {
				String numeric = "";
				NumericValue numericValue;
				if ((i < items.length) && new NumericValue(items[i]).isSet()) {
					numeric = decimalFormat.format((numericValue = new NumericValue(items[i])).value);
				}
				localRc = localRc + numeric + delimiter;
			}
		}

		return localRc;
	}

	/**
	 * Builds the header cells that match formatRow's columns. A name found in columnHeaders after
	 * toIdentifier is replaced by its mapped label. Invalid, __maxcol and __missing specs produce
	 * no headers.
	 */
	public final String formatHeaders(final Map<String, String> columnHeaders, final char columnSeparator) {
		String localLabel;

		if (!valid || maxColumn || missing) {
			return "";
		}
		String rc = "";
		localLabel = MessageReporter.toIdentifier(name);
		if (columnHeaders.containsKey(localLabel)) {
			localLabel = columnHeaders.get(localLabel);
		}

		// Open questions, text variables
		if (text || open) {
			// Text and open columns are marked with a leading @.
			return "@" + localLabel + columnSeparator;
		}
		// numeric questions
		if (this.isPlot()) {
			// For example, count 5 gives label.counter, label.p1.x, label.p1.y, label.p2.x and
			// label.p2.y.
			rc = rc.concat(String.format("%s.counter%c", localLabel, columnSeparator));
			for (int i = 0; i < (count - 1) / 2; i++) {
				rc = rc.concat(String.format("%s.p%d.x%c", localLabel, i + 1, columnSeparator));
				rc = rc.concat(String.format("%s.p%d.y%c", localLabel, i + 1, columnSeparator));
			}
			return rc;
		}

		boolean multiValued = this.dataType == DATATYPE.m;

		String varName, headerPrefix = "";
		// DATATYPE.m fields get a $M prefix and suffixes _1 through _count. Other fields repeat
		// the bare label count times.
		if (multiValued) {
			headerPrefix = "$M";
		}
		for (int i = 0; i < count; i++) {
			if (multiValued) {
				varName = "_" + (i + 1);
			} else {
				varName = "";
			}
			rc = rc.concat(String.format("%s%s%s%c", headerPrefix, localLabel, varName, columnSeparator));
		}
		return rc;
	}

	@Override
	public final String toString() {
		// Open fields render as "name open" rather than their original value.
		if (!valid) {
			return "";
		}
		if (maxColumn || missing) {
			return String.format("%s %d", name, start);
		}

		if (open) {
			return name + " open";
		}

		// dataType is never null here, because it is set to unknown before any path can set valid.
		return String.format("%s %d %d %d %s %s", name, start, end, count, format, dataType.name());

	}
}
