/*
 * Stand-in for the outside services that the app calls at fixed addresses (stubs/, not part of
 * the app): the fleet locations API (POST /api/locations), the electronic payments API
 * (/api/v2/customers, /api/v2/transactions) and the card gateway (POST /gate). Each checks the
 * caller's credentials against the stand-in's data and keeps what it is sent; cards are checked by
 * their Luhn digit and approved up to the merchant's limit. The gateway also serves the card
 * reader's updates: the merchant's capabilities, its own info (data/gateway.json), the reader's
 * configuration files (data/readerConfigs) and receipts of the transactions it keeps.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

class Outside {
	/** The library's commands that are not payments: signed with the command alone. */
	private static final Set<String> READER = Set.of("merchant:capabilities", "gateway:info", "config:file", "receipt");
	private final Store db;
	private final Path data;

	Outside(Store db, Path data) {
		this.db = db;
		this.data = data;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/gate")) {
				StandIn.send(exchange, 200, "text/plain", gate(StandIn.form(exchange.getRequestBody())));
			} else if (path.startsWith("/target/visits")) {
				target(exchange, path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else if (path.equals("/api/locations")) {
				StandIn.send(exchange, fleet(exchange), "text/plain", "");
			} else if (path.startsWith("/api/v2/")) {
				String merchant = merchant(exchange.getRequestHeaders().getFirst("Authorization"));
				if (merchant == null) {
					StandIn.send(exchange, 401, "application/json", new JSONObject().put("error", "Invalid API key").toString());
					return;
				}
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				StandIn.send(exchange, 200, "application/json", payments(path.substring("/api/v2".length()),
						body.isBlank() ? new JSONObject() : new JSONObject(body), merchant).toString());
			} else {
				StandIn.send(exchange, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			StandIn.send(exchange, 500, "text/plain", e.toString());
		}
	}

	/** Stores the locations sent with the company's fleet key; 401 for a wrong key. */
	private synchronized int fleet(HttpExchange exchange) throws Exception {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String client = new JSONObject(db.value("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = 'config'"))
				.optString("configDBClientNumber");
		String key = db.value("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = 'dbfleetkey'");
		if (auth == null || !auth.equals("TA " + Base64.getEncoder().encodeToString((client + ":" + key).getBytes(StandardCharsets.UTF_8)))) {
			return 401;
		}
		JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONArray locations = body.getJSONArray("Locations");
		for (int i = 0; i < locations.length(); i++) {
			JSONObject l = locations.getJSONObject(i);
			db.exec("INSERT INTO fleet_location VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", l.optString("TechRn"), l.optString("Recorded"),
					l.optString("Activity"), l.optString("Confidence"), l.optString("Latitude"), l.optString("Longitude"),
					l.optString("Heading"), l.optString("Speed"), l.optString("Battery"), body.optString("ExternalId"));
		}
		return 200;
	}

	/** The merchant whose key signed "Basic base64(key:s2/nonce/sha256(key+nonce+pin))", or null. */
	private String merchant(String authorization) throws Exception {
		if (authorization == null || !authorization.startsWith("Basic ")) return null;
		String[] user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		String[] hash = user.length == 2 ? user[1].split("/") : new String[0];
		String pin = db.value("SELECT pin FROM merchant WHERE api_key = ?", user[0]);
		if (pin == null || hash.length != 3 || !hash[0].equals("s2")) return null;
		return hash[2].equals(hex("SHA-256", user[0] + hash[1] + pin)) ? user[0] : null;
	}

	private synchronized JSONObject payments(String path, JSONObject body, String merchant) throws Exception {
		String[] parts = path.split("/");
		if (path.equals("/customers")) {
			String key = "c" + next("payment_customer");
			db.exec("INSERT INTO payment_customer VALUES (?, ?, ?, ?)", key, merchant, body.optString("custid"), body.toString());
			return new JSONObject().put("key", key).put("custid", body.optString("custid"));
		}
		if (path.startsWith("/customers/") && parts.length == 5) {
			JSONArray methods = new JSONArray();
			JSONArray cards = db.rows("SELECT card_key, masked FROM saved_card WHERE merchant = ?", merchant);
			for (int i = 0; i < cards.length(); i++) {
				methods.put(new JSONObject().put("key", cards.getJSONArray(i).get(0)).put("ccnum4last", cards.getJSONArray(i).get(1)));
			}
			return new JSONObject().put("data", methods);
		}
		if (path.startsWith("/transactions/")) {
			JSONArray found = db.rows("SELECT masked, result_code, amount, refnum FROM card_transaction WHERE trans_key = ? AND merchant = ?",
					parts[2], merchant);
			if (found.length() == 0) return new JSONObject().put("error", "Transaction not found").put("result_code", "E");
			JSONArray t = found.getJSONArray(0);
			return new JSONObject().put("creditcard", new JSONObject().put("number", t.get(0))).put("result_code", t.get(1))
					.put("auth_amount", t.get(2)).put("refnum", t.get(3)).put("key", parts[2]);
		}
		if (!path.equals("/transactions")) return new JSONObject().put("result_code", "E").put("error", "Unknown request " + path);
		JSONObject card = body.optJSONObject("creditcard");
		String number = card == null ? "" : card.optString("number");
		String saved = db.value("SELECT number FROM saved_card WHERE card_key = ?", number);
		if (saved != null) number = saved;
		String command = body.optString("command");
		JSONObject result = charge(merchant, command, number, body.optString("amount", "0"), body.optString("invoice"));
		if (command.equals("cc:save") && result.getString("result_code").equals("A")) {
			String key = "s" + next("saved_card");
			db.exec("INSERT INTO saved_card VALUES (?, ?, ?, ?)", key, merchant, number, mask(number));
			result.put("savedcard", new JSONObject().put("key", key).put("cardnumber", mask(number)));
		}
		return result;
	}

	/** The card gateway: a form signed with the merchant's pin, answered as key=value pairs. */
	private synchronized String gate(Map<String, String> form) throws Exception {
		String key = form.getOrDefault("UMkey", ""), command = form.getOrDefault("UMcommand", "cc:sale");
		String amount = form.getOrDefault("UMamount", ""), invoice = form.getOrDefault("UMinvoice", "");
		String pin = db.value("SELECT pin FROM merchant WHERE api_key = ?", key);
		if (pin == null) return "UMresult=E&UMerror=Specified source key not found.";
		boolean forReader = READER.contains(command);
		String expected = "m/123123/" + hex("MD5", command + ":" + pin + ":" + (forReader ? ":" : amount + ":" + invoice) + ":123123") + "/";
		if (!expected.equals(form.get("UMhash"))) return "UMresult=E&UMerror=Invalid transaction hash.";
		if (forReader) return answerReader(key, command, form);
		if (command.equals("void:release") || command.equals("capture") || command.equals("adjust")) {
			String refNum = form.getOrDefault("UMrefNum", "");
			String status = command.equals("void:release") ? "voided" : "captured";
			if (db.exec("UPDATE card_transaction SET status = ?, amount = CASE WHEN ? = '' THEN amount ELSE ? END"
					+ " WHERE refnum = ? AND merchant = ?", status, amount, amount, refNum, key) == 0) {
				return "UMresult=E&UMerror=Transaction " + refNum + " not found.";
			}
			return "UMresult=A&UMrefNum=" + refNum + "&UMauthAmount=" + amount + "&UMinvoice=" + invoice;
		}
		if (command.equals("cc:decline")) {
			db.exec("INSERT INTO card_transaction VALUES (?, ?, ?, 'D', ?, '', 'declined', ?)", "t" + next("card_transaction"),
					"0", key, amount, "");
			return "UMresult=D&UMerror=Declined by the card.";
		}
		String card = form.getOrDefault("UMcard", "");
		if (card.isEmpty() && form.containsKey("UMiccdata")) {
			// A card read by the reader: its number is the EMV tag 5A, or track 2 (tag 57) up to the 'D'.
			JSONObject tags = new JSONObject(form.get("UMiccdata"));
			card = tags.optString("5A", tags.optString("57").split("[Dd=]")[0]).replaceAll("[^0-9]", "");
		}
		JSONObject result = charge(key, command, card, amount, invoice);
		if (!result.getString("result_code").equals("A")) {
			return "UMresult=" + result.getString("result_code") + "&UMerror=" + result.getString("error");
		}
		// The library's reader adds a newline to the last value, so the answer ends with one that nobody reads.
		return "UMresult=A&UMrefNum=" + result.get("refnum") + "&UMauthCode=" + result.get("authcode") + "&UMauthAmount="
				+ result.get("auth_amount") + "&UMtranskey=" + result.get("key") + "&UMinvoice=" + invoice;
	}

	/**
	 * Answers the reader's update commands in the raw form the library reads: JSON, a file as hex,
	 * or a receipt's text. The library URL-decodes the answer, so none holds a '%' or a '+'.
	 */
	private String answerReader(String merchant, String command, Map<String, String> form) throws Exception {
		if (command.equals("gateway:info")) return Files.readString(data.resolve("gateway.json"), StandardCharsets.UTF_8).trim();
		Map<String, byte[]> files = new TreeMap<>();
		try (var list = Files.list(data.resolve("readerConfigs"))) {
			for (Path file : (Iterable<Path>) list::iterator) files.put(file.getFileName().toString(), Files.readAllBytes(file));
		}
		if (command.equals("config:file")) {
			byte[] file = files.get(form.getOrDefault("UMfile", ""));
			return file == null ? "UMresult=E&UMerror=File not found." : HexFormat.of().formatHex(file);
		}
		if (command.equals("merchant:capabilities")) {
			JSONArray settings = db.rows("SELECT tip_adjust, quickchip, pin_debit FROM merchant WHERE api_key = ?", merchant).getJSONArray(0);
			JSONArray configs = new JSONArray();
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				configs.put(new JSONObject().put("file", file.getKey())
						.put("md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file.getValue()))));
			}
			boolean tipAdjust = settings.getString(0).equals("y");
			JSONObject emv = new JSONObject().put("tip_adjust", tipAdjust).put("quickchip", settings.getString(1).equals("y"))
					.put("configs", new JSONObject().put("allcvm", configs).put("tipadjust", tipAdjust ? configs : new JSONArray()));
			return new JSONObject().put("emv", emv).put("pin_debit", settings.getString(2).equals("y")).toString();
		}
		// A receipt: the newest transaction with the given ref num, or else the given invoice, that has the given result and amount.
		String refNum = form.getOrDefault("UMrefNum", ""), result = form.getOrDefault("UMresult", ""), amount = form.getOrDefault("UMamount", "");
		JSONArray found = db.rows("SELECT refnum, invoice, masked, amount, result_code, status FROM card_transaction WHERE merchant = ?"
				+ " AND (refnum = ? OR ? = '' AND invoice = ?) AND (? = '' OR result_code = ?) AND (? = '' OR amount = ?)"
				+ " ORDER BY CAST(SUBSTRING(trans_key, 2) AS INT) DESC", merchant, refNum, refNum, form.getOrDefault("UMinvoice", ""),
				result, result, amount, amount);
		if (found.length() == 0) return "UMresult=E&UMerror=Transaction not found.";
		JSONArray t = found.getJSONArray(0);
		String type = form.getOrDefault("UMtransactionType", "");
		return "Receipt: " + (type.isEmpty() ? t.getString(5) : type) + "\nInvoice: " + t.get(1) + "\nRef num: " + t.get(0)
				+ "\nCard: " + t.get(2) + "\nAmount: " + t.get(3) + "\nResult: " + (t.get(4).equals("A") ? "Approved" : "Declined") + "\n";
	}

	/** Approves a card with a valid check digit, for an amount within the merchant's limit, and records it. */
	private JSONObject charge(String merchant, String command, String number, String amount, String invoice) throws Exception {
		JSONObject result = new JSONObject().put("creditcard", new JSONObject().put("number", mask(number)));
		if (!luhn(number)) return result.put("result_code", "E").put("error", "Invalid card number");
		BigDecimal value;
		try {
			value = new BigDecimal(amount.isEmpty() ? "0" : amount);
		} catch (NumberFormatException e) {
			return result.put("result_code", "E").put("error", "Invalid amount " + amount);
		}
		BigDecimal limit = new BigDecimal(db.value("SELECT amount_limit FROM merchant WHERE api_key = ?", merchant));
		// Approval here rests only on the Luhn check digit and the merchant's amount_limit, with
		// no card issuer asked, while a real card gateway passes on the decision that the card's
		// issuer returns.
		boolean approved = value.compareTo(limit) <= 0;
		String refnum = next("card_transaction"), key = "t" + refnum;
		db.exec("INSERT INTO card_transaction VALUES (?, ?, ?, ?, ?, ?, ?, ?)", key, refnum, merchant, approved ? "A" : "D",
				value.toPlainString(), mask(number), command.equals("cc:authonly") ? "authorized" : "sold", invoice);
		if (!approved) return result.put("result_code", "D").put("error", "Declined: over the limit").put("refnum", refnum);
		// The auth code is worked out from the ref num rather than issued by a card issuer as a
		// real gateway's is: ref num 1000 gives 1000 * 7919 = 7919000, and 7919000 % 1000000
		// formats as "919000".
		return result.put("result_code", "A").put("refnum", refnum).put("key", key).put("auth_amount", value.toPlainString())
				.put("authcode", String.format("%06d", Long.parseLong(refnum) * 7919 % 1000000)).put("error", "Approved");
	}

	private String next(String table) throws Exception {
		return String.valueOf(Long.parseLong(db.value("SELECT COUNT(*) FROM " + table)) + 1000);
	}

	static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}")) return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return sum % 10 == 0;
	}

	private static String mask(String number) {
		return number.length() < 4 ? number : "XXXXXXXXXXXX" + number.substring(number.length() - 4);
	}

	private static String hex(String algorithm, String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The visit server of the Target integration: POST /target/visits opens a visit for a work
	 * order and answers its number; POST /target/visits/<n>/status moves visit n on (404 when unknown).
	 */
	private void target(HttpExchange exchange, String path, JSONObject body) throws Exception {
		if (path.equals("/target/visits")) {
			String id = String.valueOf(1 + Integer.parseInt(db.value("SELECT COUNT(*) FROM target_visit")));
			db.exec("INSERT INTO target_visit VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, body.optString("companyId"), body.optString("companyName"),
					body.optString("workOrderId"), body.optString("storeNumber"), body.optString("dateScheduled"), body.optString("timeScheduled"), "Created", "");
			StandIn.send(exchange, 200, "application/json", new JSONObject().put("visitId", Integer.parseInt(id)).toString());
		} else {
			String id = path.replaceAll("^/target/visits/(\\d+)/status$", "$1");
			int updated = db.exec("UPDATE target_visit SET status = ?, work_order_status = ? WHERE visit_id = ?", body.getString("status"), body.optString("workOrderStatus"), id);
			StandIn.send(exchange, updated == 1 ? 200 : 404, "application/json", new JSONObject().put("visitId", id).put("status", body.getString("status")).toString());
		}
	}
}
