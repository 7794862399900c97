/*
 * Stand-in for the office backend's database (stubs/, not part of the app). An in-memory H2
 * database whose tables are described in data/tables.txt (the app's own tables, with their
 * columns in the app's order, plus the office's own tables) and filled from data/seed.sql.
 * Every column is text, so every row goes back to the app as positional strings.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

class Store {
	private static final AtomicInteger instances = new AtomicInteger();
	final Map<String, List<String>> tables = new LinkedHashMap<>();
	private final Connection db;

	Store(Path data) throws Exception {
		// The driver is called directly: under a test runner's own class loader DriverManager may
		// not accept it.
		db = new org.h2.Driver().connect("jdbc:h2:mem:standin" + instances.incrementAndGet()
				+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,DATE,TIME,KEY", new Properties());
		for (String line : Files.readAllLines(data.resolve("tables.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] parts = line.split("\\|");
			List<String> columns = new ArrayList<>(List.of(parts).subList(1, parts.length));
			createTable(parts[0], columns);
		}
		String seed = Files.readString(data.resolve("seed.sql"), StandardCharsets.UTF_8);
		try (var st = db.createStatement()) {
			for (String sql : seed.split(";\\s*\n")) {
				if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) st.execute(sql);
			}
		}
	}

	synchronized void createTable(String table, List<String> columns) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(quote(columns.get(i))).append(" VARCHAR DEFAULT ''");
		}
		exec(sql.append(")").toString());
		tables.putIfAbsent(table.toLowerCase(), columns);
	}

	static String quote(String column) {
		return "\"" + column.replace("\"", "\"\"") + "\"";
	}

	List<String> columns(String table) {
		return tables.get(table.toLowerCase());
	}

	/** Runs a query; each row becomes an array of strings (null as ""). */
	synchronized JSONArray rows(String sql, Object... args) throws SQLException {
		JSONArray result = new JSONArray();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				JSONArray row = new JSONArray();
				for (int i = 1; i <= n; i++) {
					String value = rs.getString(i);
					row.put(value == null ? "" : value);
				}
				result.put(row);
			}
		}
		return result;
	}

	/** The first column of the first row, or null. */
	String value(String sql, Object... args) throws SQLException {
		JSONArray rows = rows(sql, args);
		return rows.length() == 0 ? null : rows.optJSONArray(0).optString(0);
	}

	synchronized int exec(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** Inserts one row by column name; names that the table lacks are left out. */
	synchronized void insert(String table, List<String> names, List<String> values) throws SQLException {
		List<String> known = columns(table);
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		List<String> kept = new ArrayList<>();
		for (int i = 0; i < names.size(); i++) {
			if (known.stream().noneMatch(names.get(i)::equalsIgnoreCase)) continue;
			cols.append(cols.length() > 0 ? ", " : "").append(quote(names.get(i)));
			marks.append(marks.length() > 0 ? ", ?" : "?");
			kept.add(i < values.size() ? values.get(i) : "");
		}
		exec("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", kept.toArray());
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i] == null ? "" : args[i] instanceof Object[] ? args[i] : args[i].toString());
		}
		return ps;
	}

	void close() throws SQLException {
		db.close();
	}
}
