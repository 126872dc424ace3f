/*
 * Turns a TableLayout grid into the lines of a LaTeX tabularx table, alongside unrelated static
 * helpers for image size, PNG conversion, JPA factory setup and a host-and-hardware key.
 * buildLatexTable visits cells row by row, left to right, and renders each one by its kind. The
 * fields hold per-build state: the current position, how many cells a multicolumn still covers,
 * and which cells lie under a multirow so the rule after each row skips them. Two builds running
 * at once on one instance would mix this state.
 */
package quabedex.base.misc;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.spi.PersistenceUnitTransactionType;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.UsbDevice;

import quabedex.base.NumericItem;
import quabedex.base.SwapPair;
import quabedex.base.ReusableItem;
import quabedex.base.ReusableCounterItem;
import quabedex.base.SwapPairWithId;
import quabedex.base.OptionalValueItem;
import quabedex.base.FlaggedItem;
import quabedex.base.TableLayout;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.LatexExporter;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.html.server.SurveyServer;

/**
 * Creates a latex table from a table layout
 */
public class LatexTableBuilder {
	private int currentCol, currentRow, spanWidth;
	private Set<String> spannedCells;
	private boolean useMulticolumn;

	public LatexTableBuilder() {
		currentCol = 0;
		currentRow = 0;
		spanWidth = 0;
		useMulticolumn = false;
	}

	/**
	 * Returns {width, height} in pixels. It returns null when the file is missing, when reading
	 * fails, or when ImageIO finds no reader for the format.
	 */
	public static int[] getImageSize(File image) {
		if (!image.exists())
			return null;

		Image i = null;
		try {
			i = ImageIO.read(image);
		} catch (IOException ex) {
			System.err.println(ex);
		}

		if (i != null && image.exists())
			return new int[] { i.getWidth(null), i.getHeight(null) };

		return null;
	}

	/**
	 * HSQLDB gets a file URL built from the driver's base URL, the app name, the lowercased driver
	 * name and a fixed translation path, with shutdown=true so the database closes with its last
	 * connection. Every other driver, SQLite included, is pointed at the PostgreSQL database named
	 * translation.
	 */
	public static EntityManagerFactory createPersistenceFactory(SurveyServer server, String persistenceUnit) {
		Map<String, String> props = new HashMap<>();
		props.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());
		JDBC_DRIVER d = SurveyServer.getDefaultDriver();

		switch (d) {
		case HSQLDB:
			props.put("javax.persistence.jdbc.driver", d.getDriver());
			props.put("javax.persistence.jdbc.url",
					d.getBaseURL() + server.getAppName() + d.name().toLowerCase() + "/translation/translation" + ";shutdown=true");
			break;
		case SQLite:
		case PostgreSQL:
		default:
			props.put("javax.persistence.jdbc.driver", JDBC_DRIVER.PostgreSQL.getDriver());
			props.put("javax.persistence.jdbc.url", JDBC_DRIVER.PostgreSQL.getBaseURL() + "translation");
			break;
		}

		props.put("javax.persistence.jdbc.user", SurveyServer.getDbUser());
		props.put("javax.persistence.jdbc.password", SurveyServer.getDbPassword());

		//Entitäten erzeugen
		props.put("eclipselink.ddl-generation", "create-or-extend-tables");
		// Lets EclipseLink create missing tables and extend existing ones directly in the
		// database, with no application-server integration.
		props.put("eclipselink.ddl-generation.output-mode", "database");
		props.put("eclipselink.target-server", "None");
		return Persistence.createEntityManagerFactory(persistenceUnit, props);
	}

	public static boolean convertToPng(File jpegOrBmp, OutputStream target) {

		BufferedImage i = null;
		try {
			i = ImageIO.read(jpegOrBmp);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// A null image means ImageIO could not decode the file, so nothing is written.
		if (i == null) {
			return false;
		}

		try {
			ImageIO.write(i, "PNG", target);
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}
		
	/**
	 * Checks the COMPUTERNAME variable first, then HOSTNAME, and only then a local host lookup; it
	 * returns null if that lookup throws.
	 */
	private static String getHostName2() {

		Map<String, String> env = System.getenv();
		if (env.containsKey("COMPUTERNAME")) {
			return env.get("COMPUTERNAME");
		} else if (env.containsKey("HOSTNAME")) {
			return env.get("HOSTNAME");
		}

		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Builds an (imperfect) key for device identification
	 */
	public static String getHardwareId() {
		// The key joins tagged parts in fixed order, [PCNAME], [CPU] and then one [HDD] per disk.
		// Empty parts are left out, so the key may be an empty string.
		StringBuilder key = new StringBuilder();
		SystemInfo si = new SystemInfo();
		HardwareAbstractionLayer hal = si.getHardware();
		CentralProcessor processor = hal.getProcessor();
		List<HWDiskStore> disks = hal.getDiskStores();
		List<UsbDevice> devices = hal.getUsbDevices(false);
		// Disk serials that match a USB device serial are skipped, so plugging in a USB drive does
		// not change the key.
		Set<String> usbSerials = new HashSet<>();
		for (UsbDevice d : devices) {
			String serial = d.getSerialNumber();
			if (serial != null && !serial.isEmpty())
				usbSerials.add(serial);
		}

		String hostName = getHostName2();
		if (!DataUtils.isAnyEmpty(hostName))
			key.append("[PCNAME]" + hostName);

		String id = processor.getProcessorIdentifier().getProcessorID();
		if (!DataUtils.isAnyEmpty(id))
			key.append("[CPU]" + id);

		for (HWDiskStore hd : disks) {
			String serial = hd.getSerial();
			if (!DataUtils.isAnyEmpty(serial) && !usbSerials.contains(serial))
				key.append("[HDD]" + serial);

		}

		return key.toString();
	}

	/**
	 * Both ranges are inclusive, so maxX 3 means four columns. Each row ends with \\ and is
	 * followed by a row rule.
	 */
	public List<String> buildLatexTable(TableLayout tl, SurveyScriptCompiler compiler, boolean useMulticolumn) {
		this.useMulticolumn = useMulticolumn;
		spannedCells = new HashSet<>();
		List<String> table = new LinkedList<>();
		int maxX = tl.getMaxX();
		int maxY = tl.getMaxY();
		table.addAll(buildTableFrame(true, maxX));

		for (int y = 0; y <= maxY; y++) {
			currentRow = y;
			String row = null;
			for (int x = 0; x <= maxX; x++) {
				currentCol = x;
				String cell;
				SwapPair p = tl.getCell(x, y);
				String col = " & ";

				// The cell spans getRank() cells. With useMulticolumn it spans across the row;
				// otherwise it spans down as a multirowcell, and the covered cells are marked for
				// the row rules.
				if (p.kind == 1) {
					NumericItem item = (NumericItem) p;
					if (useMulticolumn) {
						spanWidth = item.getRank();
						cell = String.format("\\multicolumn{%d}{|c|}{\\makecell{%s}}", item.getRank(), LatexExporter.toLatexLines(item.getText(), true));
					} else {
						markSpannedCells(item.getRank());
						cell = String.format("\\multirowcell{%d}{\\makecell[{{C{\\linewidth}}}]{%s}}", item.getRank(), LatexExporter.toLatex(item.getText()));
					}

				} else if (p.kind == 2) {
					cell = "";
				} else if (p.kind == 8) {
					cell = "";
				} else if (p.kind == 4) {
					cell = "";

					// a cell covered by a multicolumn span adds no column separator
					if (spanWidth > 1) {
						// For example, a multicolumn of width 3 sets spanWidth to 3. The next two
						// kind-4 cells drop their separators (3→2→1), which keeps the column count
						// LaTeX expects.
						spanWidth--;
						col = "";
					}
				} else if (p.kind == 11) {
					// For kinds 11 and 3, useMulticolumn selects a multirowcell over previous
					// rows. Without it, the cell is a multicolumn over current columns.
					ReusableItem item = (ReusableItem) p;
					if (useMulticolumn) {
						markSpannedCells(item.previous);
						cell = String.format("\\multirowcell{%d}{\\makecell[{{C{\\linewidth}}}]{%s}}", item.previous, LatexExporter.toLatex(item.getText()));
					} else {
						spanWidth = item.current;
						cell = String.format("\\multicolumn{%d}{c|}{\\makecell{%s}}", item.current, LatexExporter.toLatexLines(item.getText(), true));
					}

				} else if (p.kind == 3) {
					ReusableCounterItem item = (ReusableCounterItem) p;
					if (useMulticolumn) {
						markSpannedCells(item.previous);
						cell = String.format("\\multirowcell{%d}{\\makecell[{{C{\\linewidth}}}]{%s}}", item.previous, LatexExporter.toLatex(item.getText()));
					} else {
						spanWidth = item.current;
						cell = String.format("\\multicolumn{%d}{c|}{\\makecell{%s}}", item.current, LatexExporter.toLatexLines(item.getText(), true));
					}

				} else if (p.kind == 5) {
					String imgFile;
					boolean wideTable = tl.isLandscape();
					SwapPairWithId p2 = (SwapPairWithId) p;

					// flagB picks the image, a checkbox in landscape layouts and a radio button
					// otherwise.
					if (wideTable)
						imgFile = LatexExporter.checkboxImagePath(p2.flagB);
					else
						imgFile = LatexExporter.radioImagePath(p2.flagB);

					cell = String.format("\\includegraphics[align=c,width=3mm]{%s}", imgFile);
				} else if (p.kind == 6) {
					OptionalValueItem i = (OptionalValueItem) p;
					cell = LatexExporter.toLatex(i.getText());

					// compiler is dereferenced here, so it must be non-null whenever the layout
					// holds such cells. An empty converted label is printed as "-".
					if (i.hasOpenValue()) {
						String varName = i.getText2();

						if (!DataUtils.isAnyEmpty(varName)) {
							String prompt = compiler.getVariable(varName).getLabel();
							prompt = LatexExporter.toLatex(prompt);
							if (prompt.isEmpty())
								prompt = "-";

							cell += String.format(" \\qopenlabel{%s}", prompt);
						}
					} else {
						cell = String.format("\\qtextlabel{%s}", cell);
					}
				} else if (p.kind == 7) {
					FlaggedItem i = (FlaggedItem) p;
					cell = LatexExporter.toLatex(i.getText());
					if (!i.getFlag())
						cell = String.format("\\qtextlabel{%s}", cell);

				} else {
					cell = "-";
				}

				// The first cell of a row gets no leading separator.
				if (row == null) {
					row = cell;
				} else {
					row += col + cell;
				}
			}

			if (row != null) {
				row += "\\\\";
				table.add(row);
				table.add(buildRowSeparator(maxX));
			}
		}

		table.addAll(buildTableFrame(false, maxX));
		return table;
	}

	/**
	 * Returns \hline when no cell of the current row lies under a multirow. Otherwise it emits a
	 * 1-based \cline for each uncovered column; with column 0 covered and maxX 2 the result is
	 * \cline{2-2}\cline{3-3}.
	 */
	private String buildRowSeparator(int maxX) {
		String sep = "";
		boolean noSpannedCells = true;

		for (int i = 0; i <= maxX; i++) {
			if (!spannedCells.contains(String.format("%d-%d", i, currentRow))) {
				sep += String.format("\\cline{%d-%d}", i + 1, i + 1);
			} else
				noSpannedCells = false;
		}

		if (noSpannedCells)
			return "\\hline";

		return sep;
	}

	/**
	 * Marks cell to be skipped when constructing the row divider
	 *
	 * @param rank The number of cells to be spanned
	 */
	private void markSpannedCells(int rank) {
		// Marks rank-1 rows from the current one down. For example, rank 3 in row 2 marks rows 2
		// and 3, so the rule under row 4 is drawn again; rank 1 or less marks nothing.
		for (int i = 0; i < rank - 1; i++) {
			spannedCells.add(String.format("%d-%d", currentCol, currentRow + i));
		}
	}

	private static List<String> buildTableFrame(boolean begin, int width) {
		List<String> list = new LinkedList<>();
		if (begin) {
			list.add("\\begin{small}");
			list.add("\\arrayrulecolor{colBorder}");
			String table = "\\begin{tabularx}{\\linewidth}{|R{0.4\\linewidth}*{%d}{|Y}|}";
			// The R first column plus maxX Y columns gives maxX+1 columns, matching the grid's
			// cells 0 through maxX.
			table = String.format(table, width);
			list.add(table);
			list.add("\\hline");
		} else {
			list.add("\\end{tabularx}");
			list.add("\\end{small}");
		}

		return list;
	}

}
