package quabedex.base;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import quabedex.base.database.DatabaseBackend;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.FileUtils;
import quabedex.html.server.SurveyServer;

/**
 * Exportiert Datenbanktabellen einer Umfrage (Datentabellen und die
 * Adresstabelle der Datenbankverbindung <c>DBC_IA</c>) als CSV-Datei
 * (Trennzeichen <c>;</c>, erste Zeile mit den Spaltennamen).
 */
final class IAddressExporter {

	private SurveyServer server;

	private RessourceAccessImpl access;

	IAddressExporter(SurveyServer server, RessourceAccessImpl access) {
		this.server = server;
		this.access = access;
	}

	/**
	 * Exportiert eine Datentabelle der Umfrage.
	 * 
	 * @param compiler die Umfrage
	 * @param database Name der Datenbank (Tabellenpraefix der Umfrage)
	 * @param table die Tabelle
	 * @param errors Fehlermeldungen
	 * @return die CSV-Datei oder null
	 */
	public final File exportTable(SurveyScriptCompiler compiler, String database, String table, List<String> errors) {
		return this.exportCsv(compiler.getSurveyId(), database, table, errors);
	}

	/**
	 * Exportiert die Adresstabelle der Umfrage aus ihrer Konfigurationsdatenbank.
	 * 
	 * @param surveyId die Umfrage
	 * @param table die Tabelle der Datenbankverbindung
	 * @param compiler die Umfrage
	 * @param errors Fehlermeldungen
	 * @return die CSV-Datei oder null
	 */
	public final File exportIAddresses(String surveyId, String table, SurveyScriptCompiler compiler, List<String> errors) {
		return this.exportCsv(surveyId, surveyId + ".config", table, errors);
	}

	private File exportCsv(String surveyId, String database, String table, List<String> errors) {
		File target = this.access.getLocalFile("_" + table + ".csv");
		Connection connection = null;
		CSVWriter writer = null;
		try {
			connection = DatabaseBackend.openConnection(this.server, database);
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(String.format("SELECT * FROM \"%s\";", table.replace("\"", "\"\"")));
			ResultSetMetaData meta = rs.getMetaData();
			int columns = meta.getColumnCount();

			writer = new CSVWriter(FileUtils.openWriter(target, false), ';', '"', '"', "\r\n");
			String[] row = new String[columns];
			for (int i = 0; i < columns; i++) {
				row[i] = meta.getColumnName(i + 1);
			}
			writer.writeNext(row);
			while (rs.next()) {
				row = new String[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rs.getString(i + 1);
				}
				writer.writeNext(row);
			}
			rs.close();
			statement.close();
		} catch (ClassNotFoundException | SQLException | IOException e) {
			errors.add(String.format("Export of table %s failed: %s", table, e.getMessage()));
			this.access.logDetail(LOGLEVEL.ERROR, surveyId, "Table export failed: " + e.getMessage());
			target.delete();
			target = null;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException | SQLException e) {
				e.printStackTrace();
			}
		}
		return target;
	}
}
