package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility class that parses the TLV data sent by the device
 * 
 */
class EmvTlvParser {

	private static final String TAG = EmvTlvParser.class.getSimpleName();
	private static EmvTlvParser instance;
	private final ArrayList<String> proprietaryTags = new ArrayList<String>();
	ArrayList<String> tagList = new ArrayList<String>();
	private DeviceState config;
	private DebugLogger logger;

	// *--------------------------------------------*
	//  Single Byte Tags
	// *--------------------------------------------*
	private final ArrayList<String> singleByteTags = new ArrayList<String>();

	// *--------------------------------------------*
	//      Two Byte Tags
	// *--------------------------------------------*
	private final ArrayList<String> twoByteTags = new ArrayList<String>();

	private EmvTlvParser(){
		initSingleByteTags();
		initTwoByteTags();
		initProprietaryTags();
	}

	static EmvTlvParser getInstance() {
		if(instance == null){
			instance = new EmvTlvParser();
		}
		return instance;
	}

	HashMap<String, String> parseTlv(String str,boolean iccData, boolean log) {
		HashMap<String, String> tlvDataMap = new HashMap<String, String>();

		try {
			for (int i = 0; i < str.length();) {
				String tag = str.substring(i, i + 2);
				int lenDataLen;

				if (singleByteTags.contains(tag)) {
					lenDataLen = HexUtil.hexToInt(str.substring(i + 2, i + 4)) * 2;
					// Long form length: the low seven bits count the length bytes that follow
					if(lenDataLen/2 >127){
						int numLenBytes = (lenDataLen / 2) & 0x7F;
						lenDataLen = HexUtil.hexToInt(str.substring(i + 4, i + 4 + numLenBytes * 2)) * 2;
						i += numLenBytes * 2;
					}
					i += 4;
				} else {
					tag = str.substring(i, i + 4);
					if (twoByteTags.contains(tag)) {
						lenDataLen = HexUtil.hexToInt(str.substring(i + 4, i + 6)) * 2;
						if (lenDataLen / 2 > 127) {
							int numLenBytes = (lenDataLen / 2) & 0x7F;
							lenDataLen = HexUtil.hexToInt(str.substring(i + 6, i + 6 + numLenBytes * 2)) * 2;
							i += numLenBytes * 2;
						}
						i += 6;
					} else {
						tag = str.substring(i, i + 6);

						if (!proprietaryTags.contains(tag)) {
							break;
						}
						lenDataLen = HexUtil.hexToInt(str.substring(i + 6, i + 8)) * 2;
						if(lenDataLen/2 > 127){
							int numLenBytes = (lenDataLen / 2) & 0x7F;
							lenDataLen = HexUtil.hexToInt(str.substring(i + 8, i + 8 + numLenBytes * 2)) * 2;
							i += numLenBytes * 2;
						}
						i += 8;
					}
				}

				String value = str.substring(i, i + lenDataLen);
				log(TAG, "TAG = " + tag + " Length = " + (lenDataLen / 2));
				tlvDataMap.put(tag, value);

				i += lenDataLen;
			}
		} catch (StringIndexOutOfBoundsException localStringIndexOutOfBoundsException) {

		}


		if (tlvDataMap.containsKey("DFAE02") && (iccData == false)) {
			logInfo("Is Track Data");
			String trackData = logTrackData(tlvDataMap.get("DFAE02"));
			if(trackData == null){
				return null;
			}
			tlvDataMap.put("trackdata", trackData);

			if (tlvDataMap.containsKey("DFAE03")) {
				tlvDataMap.put("KSN", tlvDataMap.get("DFAE03"));
			}

		} else if (tlvDataMap.containsKey("DFAE02") && iccData) {
			String t57 = tlvDataMap.get("DFAE57");
			logInfo("Not Track Data, ICC Data");
			if(!tlvDataMap.containsKey("57")){// tag 57 missing, parse DFAE02 recursively
				String dfae02 = tlvDataMap.get("DFAE02");
				logDebug("DFAE02 length = "+(dfae02 == null ? 0 : dfae02.length() / 2));
				try {
					HashMap<String, String> decrypt = parseTlv(dfae02, true, true);
					tlvDataMap.putAll(decrypt);
					logDebug("Passed Recursion, got tags " + decrypt.keySet().toString());
					if(tlvDataMap.containsKey("57")) {
						String dfae5a;
						t57 = tlvDataMap.get("57");
						if(!t57.substring(0,5).equals(tlvDataMap.get("DFAE5A").substring(0,5))){
							t57 = HexUtil.hexToAscii(t57);
						}
						logDebug("Tag 57 length = " + t57.length());
						tlvDataMap.put("57", t57);
						dfae5a = t57.split("\\^")[0].substring(2);
						tlvDataMap.put("5A", dfae5a);
					}
					if(tlvDataMap.containsKey("56")){
						String t56 = tlvDataMap.get("56");
						t56 = HexUtil.hexToAscii(t56);
						logDebug("Tag 56 length = "+t56.length());
						tlvDataMap.put("56", t56);
					}
				}
				catch (Exception e){
					log(TAG,"Probably Encrypted..");
				}
			}else{
				t57 = tlvDataMap.get("57");
				if(log) {
					t57 = HexUtil.hexToAscii(t57);
					log(TAG, "TAG 57 length = " + t57.length());
					String final2 = t57.split("\\^")[0] + "D" + t57.split("\\^")[1];
					log(TAG, "T57, ascii length = " + final2.length());
				}
			}

		}
		logInfo("Checking for Pin Block");
		if (tlvDataMap.containsKey("DFAE05")) {
			if (tlvDataMap.containsKey("DFAE04")) {
				logInfo("There's a PIN");
				String pinBlock = ""+tlvDataMap.get("DFAE04");
				pinBlock += ""+tlvDataMap.get("DFAE05");

				tlvDataMap.put("99", pinBlock);
				log(TAG, "Pin Block length = " + pinBlock.length());
			}

		} else {
			logInfo("No Pin Block");
		}
		if (tlvDataMap.containsKey("5F20")) {

			String cardHolder = tlvDataMap.remove("5F20");
			cardHolder = HexUtil.hexToAscii(cardHolder);
			tlvDataMap.put("5F20", cardHolder);
		}

		return tlvDataMap;
	}

	private String logTrackData(String data){
		log(TAG,"data length = "+(data == null ? 0 : data.length()));
		String secondFormatData=data;
		log(TAG,"trackdata length = "+(secondFormatData == null ? 0 : secondFormatData.length()));
return secondFormatData;

	}

	private void initSingleByteTags() {
		singleByteTags.add("42"); // Issuer Identification Number
		singleByteTags.add("4F"); // Application Identifier

		singleByteTags.add("50"); // Application Label

		singleByteTags.add("52"); // Command To Perform

		singleByteTags.add("56"); // Track 1 Data

		singleByteTags.add("57"); // Track 2 Data

		singleByteTags.add("5A"); // Application Primary Account Number

		singleByteTags.add("5D");
		singleByteTags.add("61"); // Application Template
		singleByteTags.add("62"); // File Control Information
		singleByteTags.add("6F"); // FCI
		singleByteTags.add("70"); // EMV Proprietary Template
		singleByteTags.add("71"); // Issuer Script Template 1
		singleByteTags.add("72"); // Issuer Script Template 2
		singleByteTags.add("73"); // DirDiscTable (Directory Discretionary Template)
		singleByteTags.add("77"); // Response Message Template Format 2
		singleByteTags.add("80"); // Response Message Template Format 1
		singleByteTags.add("81"); // Authorization Amount
		singleByteTags.add("82"); // Application Interchange Profile
		singleByteTags.add("83"); // Command Template
		singleByteTags.add("84"); // Dedicated File (DF) Name
		singleByteTags.add("86"); // Issuer Script Command
		singleByteTags.add("87"); // Application Priority Indicator
		singleByteTags.add("88"); // Short File Identifier (SFI)
		singleByteTags.add("89"); // Authorisation Code - Transaction Details

		singleByteTags.add("9A"); // Transaction Date

		singleByteTags.add("8C"); // Card Risk Management Data Object List 1
		singleByteTags.add("8D"); // Card Risk Management Data Object List 2
		singleByteTags.add("8E"); // CVM List
		singleByteTags.add("8F"); // CA Public Key Index
		singleByteTags.add("90"); // Issuer Public Key Certificate
		singleByteTags.add("91"); // Issuer Authentication Data
		singleByteTags.add("92"); // Issuer Public Key Remainder
		singleByteTags.add("93"); // Signed Static Application Data
		singleByteTags.add("94"); // Application File Locator (AFL)
		singleByteTags.add("95"); // Terminal Verification Results
		singleByteTags.add("97"); // TDOL - Transaction Certificate Data Object
		// List
		singleByteTags.add("99"); // PIN block
		singleByteTags.add("9A"); // Transaction Date
		singleByteTags.add("9B"); // Transaction Status Information
		singleByteTags.add("9C"); // Transaction Type
		singleByteTags.add("9D"); // DDF Name
	}

	private void logInfo(String string) {
		if(logger == null){
			logger = new DebugLogger(getConfig().getLogConfig());
		}
		logger.info(this.getClass().getSimpleName(),string);
	}

	private void logDebug(String msg) {
		if(logger == null){
			logger = new DebugLogger(getConfig().getLogConfig());
		}
		logger.debug(this.getClass().getSimpleName(),msg);
	}

	private DeviceState getConfig(){
		if(config == null)
			config = DeviceState.getInstance();
		return config;
	}

	private void log(String TAG, String msg) {
		if(logger == null){
			logger = new DebugLogger(getConfig().getLogConfig());
		}
		logger.debug(TAG,msg);
	}

	private void initTwoByteTags() {
		twoByteTags.add("5F20"); // Card Holder Name;
		twoByteTags.add("5F24"); // EMV ApplicationExpireDate;
		twoByteTags.add("5F25"); // Application Effective Date;
		twoByteTags.add("5F28"); // Issuer Country Code;
		twoByteTags.add("5F2A"); // EMV_TermCurrencyCode;
		twoByteTags.add("5F2D"); // language preference
		twoByteTags.add("5F30"); // Service Code
		twoByteTags.add("5F34"); // PAN Sequence Number (PSN)
		twoByteTags.add("9F01"); // EMV_AcquirerIdentifier;
		twoByteTags.add("9F02"); // Amount Authorized
		twoByteTags.add("9F03"); // Amount Other
		twoByteTags.add("9F06"); // EMV_AppIdentifier;
		twoByteTags.add("9F07"); // Application Usage Control
		twoByteTags.add("9F09"); // Application Version Number (Terminal)
		twoByteTags.add("9F0D"); // IAC-Default
		twoByteTags.add("9F0E"); // IAC-Denial
		twoByteTags.add("9F0F"); // IAC-Online
		twoByteTags.add("9F10"); // Issuer Application Data
		twoByteTags.add("9F11"); // EMV_IssuerCodeTableIndex;
		twoByteTags.add("9F12"); // EMV_AppPreferredName;
		twoByteTags.add("9F15"); // Merchant Category Code
		twoByteTags.add("9F1A"); // EMV_CountryCode;
		twoByteTags.add("9F1C"); // Terminal Identification
		twoByteTags.add("9F1D"); // Terminal Risk Management Data
		twoByteTags.add("9F1E"); // IFD Serial No.
		twoByteTags.add("9F21"); // Transaction Time
		twoByteTags.add("9F26"); // Application Cryptogram - Response Message
		// Template Format 2.
		twoByteTags.add("9F27"); // CID
		
		twoByteTags.add("9F33"); // Terminal Capabilities
		twoByteTags.add("9F34"); // CVM Results
		twoByteTags.add("9F35"); // Terminal Type
		twoByteTags.add("9F36"); // Application Transaction Counter (ATC)
		twoByteTags.add("9F37"); // Unpredictable Number
		twoByteTags.add("9F39"); // POS Entry Mode
		twoByteTags.add("9F40"); // Additional Terminal Capabilities
		twoByteTags.add("9F41"); // Transaction  Sequence Counter
		twoByteTags.add("9F45"); // Data Authentication Code
		twoByteTags.add("9F4C"); // ICC Dynamic Number
		twoByteTags.add("9F4E"); // EMV_MERCHANT_NAME_LOCATION (0x9F4E)
		twoByteTags.add("9F53"); // Transaction Category Code
		twoByteTags.add("9F6E"); // Third Party Data
		twoByteTags.add("9F70"); // PROTECTED_DATA_ENVELOPE_1
		twoByteTags.add("9F71"); // Protected Data Envelope 2
		twoByteTags.add("9F7C"); // Customer Exclusive Data (CED)
		twoByteTags.add("DF01");
		twoByteTags.add("DF28");
		twoByteTags.add("DF29");
		
		// Device specific tags.
		twoByteTags.add("DFE1"); // key serial number
		twoByteTags.add("DFE2"); // AMOUNT TEXT FROM DEVICE
		twoByteTags.add("DF79");//Transaction Date, From Device
		twoByteTags.add("DF78");
	}

	private void initProprietaryTags() {
		proprietaryTags.add("DFAE01"); // PROP_TAG_UNENCRYPTEDBYTESCOUNT
		proprietaryTags.add("DFAE02"); // PROP_TAG_UNENCRYPTEDENCRYPTEDDEVICEDATA
		proprietaryTags.add("DFAE03"); // PROP_TAG_UNENCRYPTEDDEVICESNKSN
		proprietaryTags.add("DFAE04"); // PROP_TAG_UNENCRYPTEDPINBLOCK
		proprietaryTags.add("DFAE05"); // PROP_TAG_UNENCRYPTEDPINKSN Or
		// PROP_TAG_UNENCRYPTEDMPOSINFO
		proprietaryTags.add("DFAE06");
		proprietaryTags.add("DFAE10");
		proprietaryTags.add("DFAE11");
		proprietaryTags.add("DFAE12");
		proprietaryTags.add("DFAE57");
		proprietaryTags.add("DFAE5A");
		proprietaryTags.add("DFAE61"); // PROP_TAG_APPIDENTITYTRANSLOGTAG

		// Cluster "BE".
		proprietaryTags.add("DFBE01"); // (TRANSDATA) TERMINALIDENTITYOPTIONS
		proprietaryTags.add("DFBE02"); // (TRANSDATA) TERMINALSTATUSBYTES
		proprietaryTags.add("DFBE03"); // (TRANSDATA) NUMBEROFRECORDSTOREAD
		proprietaryTags.add("DFBE04"); // (TRANSDATA) CARDPRODUCTTERMINALRISKLIMITS
		proprietaryTags.add("DFBE05"); // (TRANSDATA) CARDPRODUCTCTLOVERRIDELIMITS
		proprietaryTags.add("DFBE06"); // CARDPRODUCTREADEROPTIONS
		proprietaryTags.add("DFBE07"); // CARDPRODUCTCTLKERNELOPTIONS
		proprietaryTags.add("DFBE08"); // CARDPRODUCTEMVKERNELOPTIONS
		proprietaryTags.add("DFBE09"); // CARDPRODUCTCTLTORNOVERRIDELIMITS
		proprietaryTags.add("DFBE0A"); // CARDPRODUCTCTLTERMINALRESPONSE
		proprietaryTags.add("DFBE0B"); // CARDPRODUCTCTLTERMINALRISKLIMITS
		proprietaryTags.add("DFBE0C"); // CARDPRODUCTCTLVSDLIMITS

		proprietaryTags.add("DFBE10"); // CARDPRODUCTEMVKERNELREADERTRACEOPTIONS
		proprietaryTags.add("DFBE11"); // SECONDARYDATAOPTIONS
		proprietaryTags.add("DFBE12"); // LOGOBUFFER
		proprietaryTags.add("DFBE13"); // TRANSACTIONTERMESSAGES
		proprietaryTags.add("DFBE14"); // NONBERTLVVALUE
		proprietaryTags.add("DFBE1A"); // SINGLEAPPTYPELIST
		proprietaryTags.add("DFBE21"); // CONTACTSECONDARYDATAOPTIONS
		proprietaryTags.add("DFBE22"); // CONTACTLESSSECONDARYDATAOPTIONS
		proprietaryTags.add("DFBE23"); // FAKERECORDSTRING
		proprietaryTags.add("DFBE24"); // FAKEDATASTRING
		proprietaryTags.add("DFBE25"); // CARDPRODUCTEMVKERNELREADEROPTIONS2
		proprietaryTags.add("DFBE26"); // CONTACTIDLEMESSAGES
		proprietaryTags.add("DFBE27"); // CONTACTLESSIDLEMESSAGES
		proprietaryTags.add("DFBE28"); // CONTACTRECEIPTMESSAGES
		proprietaryTags.add("DFBE29"); // CONTACTLESSRECEIPTMESSAGES
		proprietaryTags.add("DFBE2A"); // CONTACTPOSTREMOVECARDMESSAGES
		proprietaryTags.add("DFBE2B"); // RRPOFFSETLIMITS
		proprietaryTags.add("DFBE2C"); // FAILEDRRPSECONDARYDATA

		// Cluster "C1".
		proprietaryTags.add("DFC101"); // PIN_BYPASS_BEHAVIOR
		proprietaryTags.add("DFC179"); // TERMINAL_DATA_BUFFER

		// Cluster "C2".

		proprietaryTags.add("DFC201"); // PIN_NOT AVAILABLE_BEHAVIOR
		proprietaryTags.add("DFC279");

		// Cluster "CF".
		proprietaryTags.add("DFCF51"); // PROPRIETARY_EMV_TAG_CF51

		// Cluster "81"
		proprietaryTags.add("DF8120"); // TORN_RECORD_TAG_81_20
		proprietaryTags.add("DF8121");
		proprietaryTags.add("DF8122");
		
		proprietaryTags.add("DFAE36");
		proprietaryTags.add("DFAE37");
		proprietaryTags.add("DFAE38");
	}
}
