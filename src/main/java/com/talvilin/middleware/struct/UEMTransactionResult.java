/*
 * Carries the outcome of a card transaction between Android components as a Parcelable: the CVM
 * code, PIN and signature flags, the card tag map, gateway and receipt maps, and error state. Most
 * getters return stored values. getCardType, getLastFourOfCard and getTenderType derive answers
 * from tag-map entries keyed by hex tag ("5A", "9F39", "DFBE07"), while getCvmResult and
 * isSignatureRequired derive theirs from the int code and the flags. writeToParcel and the Parcel
 * constructor handle the same thirteen values; fallbackStatus and entryMode are not among them, so
 * a copy built from a parcel reports NO_FALLBACK and a null entry mode.
 */
package com.talvilin.middleware.struct;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;
import java.util.TreeMap;

public class UEMTransactionResult implements Parcelable {

	/**
	 * These codes equal the positions of the matching CvmMethod constants, which getCvmResult uses
	 * as array indexes.
	 */
	public static final int PIN_ONLINE = 0;
	public static final int PIN_OFFLINE_ENCR = 1;
	public static final int PIN_OFFLINE_PLAIN = 2;
	public static final int SIGNATURE_REQ = 3;
	public static final int FAIL_CVM = 4;
	public static final int NO_CVM_REQ = 5;
	public static final int NOT_AVAILABLE = 6;

	// Type Definitions
	public static final Parcelable.Creator<UEMTransactionResult> CREATOR = new Parcelable.Creator<UEMTransactionResult>() {

		@Override
		public UEMTransactionResult[] newArray(int size) {

			return new UEMTransactionResult[size];
		}

		// Rebuilds through the Parcel constructor, which reads values in the order writeToParcel
		// writes them.
		@Override
		public UEMTransactionResult createFromParcel(Parcel source) {

			return new UEMTransactionResult(source);
		}
	};

	/**
	 * Stays null until setFallbackStatus is called; getFallbackStatus reports null as NO_FALLBACK.
	 */
	private FallbackStatus fallbackStatus;

	/** List of supported CVM methods */
	public enum CvmMethod {
		/**
		 * getCvmResult picks a constant by its position in values(), not by code, so the declared
		 * order must stay 0 to 6.
		 */
		PIN_ONLINE(0), PIN_OFFLINE_ENCR(1), PIN_OFFLINE_PLAIN(2), SIGNATURE_REQ(
				3), FAIL_CVM(4), NO_CVM_REQ(5), NOT_AVAILABLE(6);

		private final int code;

		private CvmMethod(int code) {
			this.code = code;
		}
	}

	public enum TenderType {
		MSR_CREDIT("Credit Card Swipe"), MSR_DEBIT("Debit Card Swipe With Pin Entered"), MANUAL_KEYED(
				"Manually Key Credit Card"), CONTACTLESS(
				"Contactless Credit Card MSR"), CONTACTLESS_ICC(
				"Contactless Credit Card ICC"), CHIP_CARD("Card Chip"),
		UNKNOWN("Unknown or no tender"), FALLBACK("Transaction Fellback to Mag Swipe");

		private final String description;

		TenderType(String description) {

			this.description = description;
		}
	};

	public enum FallbackStatus {
		FALLBACK_NOAPPS(
				"Fallback because no compatible payment applications found (AID)"), FALLBACK_NOREAD(
				"Fallback because device was not able to read from chip"), NO_FALLBACK(
				"Not a fallback transaction");

		private final String description;

		FallbackStatus(String description) {

			this.description = description;
		}
	};

	private UE_ERROR error = UE_ERROR.NO_ERROR;
	/**
	 * -1 means no result was set, and getCvmResult reports it as NOT_AVAILABLE.
	 */
	private int cvmResult = -1;
	private boolean pinBlock = false;
	private boolean signatureRequired = false;
	private boolean hasError;
	private String transResponseCode;
	private String app_dec_err;
	private String dataSource;
	private String rawGatewayResponse;
	private TreeMap<String, String> receipt;
	/**
	 * Card tag data keyed by hex tag name; the card number is read from "5A", where trailing F
	 * nibbles are stripped before use.
	 */
	private HashMap<String, String> authtags;
	private HashMap<String, String> transData;
	private HashMap<String, String> gatewayTransactionResults;
	UEMConstants.CardEntryMode entryMode;

	public UEMTransactionResult() {

	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field. The flags come back as Boolean objects and are unboxed; they
	 * are written from primitives, so they are not null.
	 */
	public UEMTransactionResult(Parcel in) {

        gatewayTransactionResults = (HashMap<String, String>) in
                .readSerializable();
        cvmResult = in.readInt();
        receipt = (TreeMap<String, String>) in
                .readSerializable();
        authtags = (HashMap<String, String>) in
                .readSerializable();
        transResponseCode = in.readString();
        dataSource = in.readString();
        rawGatewayResponse = in.readString();
        transData = (HashMap<String, String>) in
                .readSerializable();
        app_dec_err = in.readString();
        hasError = (Boolean) in.readSerializable();
        error = (UE_ERROR) in
                .readSerializable();
        signatureRequired = (Boolean) in
                .readSerializable();
        pinBlock = (Boolean) in.readSerializable();
	}

    /**
	 * Strips all but the last four characters of a number.
	 * 
	 * @param number
	 * @return an abreviated version of the validated number
	 */
	private String stripLastFour(String number) {

		// Example: "1234567890123456" gives "3456", and a number shorter than four characters
		// throws IllegalArgumentException.
		if (number.length() == 4) {
			
			return number;
		}
		else if (number.length() <= 4) {
			
			throw new IllegalArgumentException("Not enough card data!");
		}
		
		else {
			
			return number.substring(number.length() - 4);
		}
	}

	@Override
	public int describeContents() {

		return 0;
	}

	/**
	 * Reads the number from tag "5A", rejects numbers outside 13 to 16 digits, then tests the
	 * first eight digits against the ranges in order, returning the first label whose range and
	 * length both match, or "Unknown". Example: a 15-digit number starting with 37 passes the 37
	 * range and the length check and returns the label at 774; with 16 digits it fails that length
	 * check and falls through every later check to "Unknown".
	 */
	public String getCardType() {
		
		if (authtags == null) {
			
			return "Unknown";
		}
		
		if (authtags.containsKey("5A")) {

			// A trailing F pad nibble is removed, and other F nibbles become 0.
			String number = authtags.get("5A").replaceAll("F+$", "").replace("F", "0");

			// Test the number to see what type of card it is.
			// Verify it is between 13 and 16 digits.
			int length = number.length();
			if (length < 13 || length > 16) {

				return "Unknown";
			}

			// Length is at least 13 here, so eight digits always exist and fit in an int; a letter
			// A to E left in the number makes parseInt throw NumberFormatException.
			int prefix = Integer.parseInt(number.substring(0, 8));

            Log.d(UEMTransactionResult.class.getSimpleName(), Integer.toString(prefix));

			// Check for enRoute
			if (prefix >= 20000000 && prefix <= 29999999 && (length == 15)) {

				return "enRoute";

			}

			// Check Visa
			if (prefix >= 40000000 && prefix <= 49999999 && (length == 13 || length == 16)) {

				return "Visa";

			}

			// Check MasterCard
			if ((prefix >= 51000000 && prefix <= 55999999 && length == 16) ||
			    (prefix >= 36000000 && prefix <= 36999999 && length == 14)) {

				return "Master Card";

			}

			// Check AmericanExpress
			if ((prefix >= 37000000 && prefix <= 37999999) ||
			    (prefix >= 34000000 && prefix <= 34999999)) {

				if (length == 15) {

					return "American Express";

				}
			}

			// Check Diners
			if ((prefix >= 39300000 && prefix <= 39499999) ||
			    (prefix >= 30000000 && prefix <= 30599999) ||
			    (prefix >= 38000000 && prefix <= 38999999)) {

				if (length == 14) {

					return "Diners";

				}
			}
			// Check Discover
			if ((prefix >= 60110000 && prefix <= 60119999 && length == 16) ||
			    (prefix >= 64400000 && prefix <= 65999999 && length == 16)) {

				return "Discover";

			}

			// Check JCB
			if ((prefix >= 30830000 && prefix <= 33299999) ||
			    (prefix >= 35280000 && prefix <= 35899999)) {

				if (length == 16) {

					return "JCB";

				}
			}
		}
		return "Unknown";
	}

	/**
	 * Negative codes give NOT_AVAILABLE, and 0 to 6 index values(); a larger code throws inside
	 * the try, prints a stack trace and returns null, as the code 9 from HexDump.breakDown9F34
	 * would.
	 */
	public CvmMethod getCvmResult() {
		
		if(cvmResult < 0 ) {
			
			return CvmMethod.NOT_AVAILABLE;
		}
		CvmMethod method = null;
		try {
			method = CvmMethod.values()[cvmResult];
		} catch (Exception e) {

			e.printStackTrace();
		}
		return method;
	}

	public String getDataSource() {

		return this.dataSource;
	}

	public UE_ERROR getError() {

		return error;
	}

	/**
	 * @return the fallback status, NO_FALLBACK when none was set
	 */
	public FallbackStatus getFallbackStatus() {

		if (fallbackStatus == null)
			return FallbackStatus.NO_FALLBACK;
		return fallbackStatus;
	}

	public HashMap<String, String> getGatewayTransactionResults() {

		return gatewayTransactionResults;
	}

	public HashMap<String, String> getICCData() {

		return authtags;
	}

	/**
	 * Missing tag data gives a message string, not null; fewer than four characters left after
	 * removing trailing F nibbles makes stripLastFour throw IllegalArgumentException.
	 */
	public String getLastFourOfCard() {

		if (authtags != null && authtags.containsKey("5A"))
			return stripLastFour(authtags.get("5A").replaceAll("F+$", ""));
		return "Failed to get last four digits of card.";
	}

	public String getRawGatewayResponse() {

		return rawGatewayResponse;
	}

	/**
	 * This function returns the receipt data
	 */
	public TreeMap<String, String> getReceiptData() {

		return receipt;
	}

	/**
	 * DFBE07 is checked first and decides only when it is "01" or "02"; any other value falls
	 * through to 9F39, where listed values map to a tender type, such as "95" giving CHIP_CARD,
	 * and unlisted ones give UNKNOWN.
	 */
	public TenderType getTenderType() {

		if (authtags == null)
			return TenderType.UNKNOWN;

		if (authtags.containsKey("DFBE07")) {
			if (authtags.get("DFBE07").equals("01")) {
				return TenderType.MSR_CREDIT;
			} else if (authtags.get("DFBE07").equals("02")) {
				return TenderType.MSR_DEBIT;
			}
		}
		if (authtags.containsKey("9F39")) {
			// 07 = contactless, 05 = contact
			String method = authtags.get("9F39");
			switch (method) {
			case "01":
				// Manual input

				return TenderType.MANUAL_KEYED;

			case "02":
			case "90":
			case "80":

				return TenderType.MSR_CREDIT;

			case "05":
			case "95":
				// Contact

				return TenderType.CHIP_CARD;

			case "07":
				// Contactless ICC (EMV)

				return TenderType.CONTACTLESS_ICC;

			case "91":
				// Contactless

				return TenderType.CONTACTLESS;

			}
		}
		return TenderType.UNKNOWN;
	}

	public HashMap<String, String> getTransData() {

		return transData;
	}

	public String getTransResponseCode() {

		return this.transResponseCode;
	}

	public boolean hasError() {

		return hasError;
	}

	public boolean isSignatureRequired() {

		// True when signatureRequired was set; otherwise true unless the result is NO_CVM_REQ or
		// a PIN block was captured, so the default -1 also gives true.
		return signatureRequired || !(cvmResult == NO_CVM_REQ || pinBlock);
	}

	/**
	 * Any int is stored; getCvmResult deals with out-of-range codes when it is read.
	 */
	public void setCvmResult(int cvmResult) {

		this.cvmResult = cvmResult;
	}

	public void setDataSource(String dataSource) {

		this.dataSource = dataSource;
	}

	public void setEntryMode(UEMConstants.CardEntryMode mode) {

		this.entryMode = mode;
	}

	public void setError(UE_ERROR error) {

		this.error = error;
	}

	public void setFallbackStatus(FallbackStatus fallbackStatus) {

		this.fallbackStatus = fallbackStatus;
	}

	public void setGatewayTransactionResults(HashMap<String, String> results) {

		this.gatewayTransactionResults = results;
	}

	public void setHasError(boolean hasError) {

		this.hasError = hasError;
	}

	/**
	 * Stores the caller's map itself, so later changes to it show through getICCData and the
	 * derived getters.
	 */
	public void setICCData(HashMap<String, String> tags) {

		this.authtags = tags;
	}

	public void setPinBlock(boolean pinBlock) {

		this.pinBlock = pinBlock;
	}

	public void setRawGatewayResponse(String rawGatewayResponse) {

		this.rawGatewayResponse = rawGatewayResponse;
	}

	public void setReceiptData(TreeMap<String, String> receiptData) {

		this.receipt = receiptData;
	}

	/**
	 * @param transData
	 *            the transData to set
	 */
	public void setTransData(HashMap<String, String> transData) {

		this.transData = transData;
	}

	/**
	 * Set the result code of the transaction
	 * 
	 * @param transactionResponseCode
	 *            : the response code of the transaction
	 */
	public void setTransResponseCode(String transactionResponseCode) {

		this.transResponseCode = transactionResponseCode;
	}

	/**
	 * True makes isSignatureRequired return true; false leaves the decision to the CVM code and
	 * the PIN block flag.
	 */
	public void signatureRequired(boolean sigReq) {

		signatureRequired = sigReq;
	}

	/**
	 * The flags are boxed through writeSerializable, and the error enum is serialized as an
	 * object, matching the casts in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeSerializable(this.gatewayTransactionResults);
		dest.writeInt(this.cvmResult);
		dest.writeSerializable(this.receipt);
		dest.writeSerializable(this.authtags);
		dest.writeString(this.transResponseCode);
		dest.writeString(this.dataSource);
		dest.writeString(this.rawGatewayResponse);
		dest.writeSerializable(this.transData);
		dest.writeString(this.app_dec_err);
		dest.writeSerializable(this.hasError);
		dest.writeSerializable(this.error);
		dest.writeSerializable(this.signatureRequired);
		dest.writeSerializable(this.pinBlock);
	}
}
