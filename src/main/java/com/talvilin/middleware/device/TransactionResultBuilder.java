/*
 * Turns the card tags, gateway reply and shared static DeviceState fields of one transaction into
 * a UEMTransactionResult. The constructor does the main work: it picks a data source from the POS
 * entry mode, derives a CVM result, marks up the gateway map and fills the sorted receipt map.
 * Callers may then chain setRawResponse and finally call buildResult, which copies everything into
 * the result. The ICC, transaction and gateway maps are kept by reference, so the tags and keys
 * removed or added here also change the caller's maps.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;
import java.util.TreeMap;

class TransactionResultBuilder {

    private final UE_ERROR error;
    private final HashMap<String, String> iccData;
    private final TRANS_STATUS transStatus;
    private final String responseCode;
    /**
     * TreeMap keeps receipt entries sorted by key and accepts the null values that missing tags
     * put in.
     */
    private final TreeMap<String, String> receiptData = new TreeMap<>();
    private String rawResponse;
    private String dataSource;
    private HashMap<String, String> transData;
    /**
     * Stays -1 only when no ICC data is given; otherwise the constructor sets it.
     */
    private int cvmResult = -1;
    private DebugLogger logger;
    /**
     * Set by a non-null error, by missing gateway results or by missing ICC data.
     */
    private boolean hasError;

    TransactionResultBuilder(HashMap<String, String> gatewayResp, HashMap<String, String> iccData,
            HashMap<String, String> transData, String responseCode, String dataSource,
            TRANS_STATUS transStatus, UE_ERROR error) {
        this.error = error;
        if (error != null) {
            logDebug("Transaction has error: " + error);
            hasError = true;
        }
        if (transData != null) {
            this.transData = transData;
        }
        this.transStatus = transStatus;
        this.dataSource = dataSource;
        this.responseCode = responseCode;
        // Both the data source and the CVM result are left at their passed or default values when
        // ICC data is null.
        if (iccData != null) {
            // POS entry mode decides the data source
            if (iccData.get("9F39") != null) {
                // The tag value is read as a decimal number, so "05" gives 5 and "ICC Chip"; a
                // code not listed keeps the data source passed in.
                switch (Integer.parseInt(iccData.get("9F39"))) {
                    case 2:
                        this.dataSource = "MSR Swiped";
                        break;
                    case 5:
                        this.dataSource = "ICC Chip";
                        break;
                    case 7:
                        this.dataSource = "ICC Contactless";
                        break;
                    case 90:
                        this.dataSource = "MSR Swiped";
                        break;
                    case 1:
                        this.dataSource = "Manually Keyed";
                        break;
                    case 95:
                        this.dataSource = "ICC Chip";
                        break;
                    case 80:
                        this.dataSource = "Fallback";
                        // Fallback text is refined from the shared fallback state string, checking
                        // "noapps" before "noread".
                        if (DeviceState.fallbackState.contains("noapps")) {
                            this.dataSource = "Fallback, No Apps";
                        } else if (DeviceState.fallbackState.contains("noread")) {
                            this.dataSource = "Fallback, No Read";
                        }
                        break;
                    case 91:
                        this.dataSource = "MSD Contactless";
                        break;

                }
            }
            String code = iccData.get("9F34");
            if (code != null) {
                cvmResult = HexDump.breakDown9F34(code);
                Log.d("TAG", "CVM Result = " + cvmResult);
            } else {
                // Without tag 9F34 the result defaults to 3; DF28 of "01" turns it to 0 and any
                // other DF28 value to 9, while an absent DF28 leaves 3.
                cvmResult = 3;
                String df28;
                String df29;

                df28 = iccData.get("DF28");
                df29 = iccData.get("DF29");
                if (df28 != null) {
                    if (!df28.equals("01")) {
                        cvmResult = 9;
                    }
                }

                if (df28 != null && df28.equals("01")) {
                    cvmResult = 0;
                }

            }
        }
        this.iccData = iccData;
        if (gatewayResp != null) {
            // The ICC blob is dropped from the caller's gateway map and the CVM result is added to
            // it as text, for example "-1" when no ICC data was given.
            gatewayResp.remove("UMiccdata");
            gatewayResp.put("cvmresult", cvmResult + "");
            // Result "P" marks a partial authorization, the only case where the approved amount is
            // put on the receipt.
            if (gatewayResp.get("UMresult") != null && gatewayResp.get("UMresult").equals("P")) {
                //Partial Auth.
                logDebug("Generating partial auth receipt map");
                populateReceipt(true, gatewayResp.get("UMauthAmount"));
                return;
            }
        }
        populateReceipt(false, null);

    }

    /**
     * Reads the shared static gateway results rather than the map given to the constructor, so
     * those results must already be stored in DeviceState.
     */
    private void populateReceipt(boolean isPartial, String authAmount) {
        if (transData != null) {
            logDebug("TransData keys = " + transData.keySet().toString());
        }
        if (DeviceState.gatewayResults != null) {
            // The gateway error text, if any, takes the place of the transaction status text.
            receiptData.put("transResult", (DeviceState.gatewayResults.get("UMerror") != null) ? DeviceState.gatewayResults
                    .get("UMerror") : transStatus.text);
            receiptData.put("refNum", DeviceState.gatewayResults.get("UMrefNum"));
            receiptData.put("error", DeviceState.gatewayResults.get("UMerror"));
            receiptData.put("authCode", DeviceState.gatewayResults.get("UMauthCode"));
            if (DeviceState.gatewayResults.containsKey("UMiccdata")) {
                // The full set of chip tags is copied to the receipt only when the gateway sent
                // ICC data and its result contains "Decline".
                if (DeviceState.gatewayResults.get("UMresult").contains("Decline")) {
                    receiptData.put("TAG 5F2A", iccData.get("5F2A"));
                    receiptData.put("TAG 82", iccData.get("82"));
                    receiptData.put("TAG 84", iccData.get("84"));
                    receiptData.put("TAG 9C", iccData.get("9C"));
                    receiptData.put("TAG 9F1A", iccData.get("9F1A"));
                    receiptData.put("TAG 9F1E", iccData.get("9F1E"));
                    receiptData.put("TAG 9F02", iccData.get("9F02"));
                    receiptData.put("TAG 9F03", iccData.get("9F03"));
                    receiptData.put("TAG 9F09", iccData.get("9F09"));
                    receiptData.put("TAG 9F10", iccData.get("9F10"));
                    receiptData.put("TAG 9F26", iccData.get("9F26"));
                    receiptData.put("TAG 9F27", iccData.get("9F27"));
                    receiptData.put("TAG 9F33", iccData.get("9F33"));
                    receiptData.put("TAG 9F34", iccData.get("9F34"));
                    receiptData.put("TAG 9F35", iccData.get("9F35"));
                    receiptData.put("TAG 9F36", iccData.get("9F36"));
                    receiptData.put("TAG 9F37", iccData.get("9F37"));
                    receiptData.put("TAG 95", iccData.get("95"));
                }
            }
        } else {
            if (DeviceState.lastStatus != null) {
                receiptData.put("transResult", DeviceState.lastStatus.text);
            }
            // With no gateway results the last device status stands in as the result text and the
            // transaction counts as an error.
            hasError = true;
        }
        if (iccData != null) {
            // The AID falls back from tag 4F to 9F06 and then to an empty string.
            receiptData.put("AID", iccData.containsKey("4F") ? iccData.get("4F") :
                    iccData.containsKey("9F06") ? iccData.get("9F06") : "");
            receiptData.put("AID Name", iccData.get("50"));
            receiptData.put("ATC", iccData.get("9F36"));
            receiptData.put("Cryptogram", iccData.get("9F26"));
            receiptData.put("TSN", iccData.get("9F1E"));
            receiptData.put("MID", iccData.get("9F16"));
            receiptData.put("CVM_Results", cvmResult + "");
            if (iccData.containsKey("57") && iccData.get("57") != null) {
                // Keeps the part of track 2 before the "D" separator and masks each digit that has
                // at least four digits after it, so "4111111111111111" becomes "************1111".
                receiptData.put("maskedPAN", iccData.get("57").split("D")[0].replaceAll("\\d(?=\\d{4})", "*"));
                String card = "";
                // The first PAN digit chooses the brand: 3 Amex, 4 Visa, 5 MasterCard, 6 Discover;
                // any other digit leaves it empty.
                switch (Integer.parseInt("" + iccData.get("57").charAt(0))) {
                    case 3:
                        card = "American Express";
                        break;
                    case 4:
                        card = "Visa";
                        break;
                    case 5:
                        card = "MasterCard";
                        break;
                    case 6:
                        card = "Discover";
                }
                receiptData.put("cardBrand", card);
            }
        } else {
            hasError = true;
        }
        if (isPartial) {
            receiptData.put("authAmount", authAmount);
        }
        receiptData.put("responseCode", responseCode);
        receiptData.put("transDataSource", dataSource);
        // Runs after the masked PAN is built, because tag 57 is deleted here; 5A is removed and
        // then set again from DFAE5A, which may put a null value.
        if (iccData != null) {
            iccData.remove("DFAE02");
            iccData.remove("DFAE04");
            iccData.remove("DFAE05");
            iccData.remove("57");
            iccData.remove("5A");
            iccData.remove("DFAE03");
            iccData.put("5A", iccData.remove("DFAE5A"));
        }

        receiptData.put("command", DeviceState.command);

    }

    private void logDebug(String s) {
        if (logger == null) {
            logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
        }
        logger.debug(TransactionResultBuilder.class.getSimpleName(), s);
    }

    /**
     * Only fills the raw response of the result; the receipt map was already built by the
     * constructor.
     */
    TransactionResultBuilder setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
        return this;
    }

    /**
     * Maps both fallback entry modes to their matching status, and every other mode to no
     * fallback.
     */
    UEMTransactionResult.FallbackStatus convertFallbackStatus(UEMConstants.CardEntryMode mode) {
        switch (mode) {
            case FALLBACK_NOAPPS:
                return UEMTransactionResult.FallbackStatus.FALLBACK_NOAPPS;
            case FALLBACK_NOREAD:
                return UEMTransactionResult.FallbackStatus.FALLBACK_NOREAD;
            default:
                return UEMTransactionResult.FallbackStatus.NO_FALLBACK;
        }
    }

    UEMTransactionResult buildResult() {
        logDebug("Generating Transaction Result");
        UEMTransactionResult result = new UEMTransactionResult();
        result.setCvmResult(cvmResult);
        result.setDataSource(dataSource);
        // PIN block, card entry mode and gateway results come from shared DeviceState fields, not
        // from this builder's state.
        result.setPinBlock(DeviceState.pinBlock);
        result.setFallbackStatus(convertFallbackStatus(DeviceState.cardEntryMode));
        result.setError(error);
        result.setGatewayTransactionResults(DeviceState.gatewayResults);
        result.setHasError(hasError);
        result.setRawGatewayResponse(rawResponse);
        result.setReceiptData(receiptData);
        // The pin, key and isEncrypted entries are taken out of the caller's transaction map
        // before it is handed to the result.
        if (transData != null) {
            if (transData.containsKey("pin")) {
                transData.remove("pin");
            }
            if (transData.containsKey("key")) {
                transData.remove("key");
            }
            if (transData.containsKey("isEncrypted")) {
                transData.remove("isEncrypted");
            }
        }
        result.setTransData(transData);
        result.setTransResponseCode(responseCode);
        result.setICCData(iccData);
        DeviceState config = DeviceState.getInstance();
        // This second call overwrites the fallback status set from the card entry mode; the stored
        // reason string "noapps" or "noread" decides, and anything else gives no fallback.
        result.setFallbackStatus(config.getFallbackReason().equals("noapps") ? UEMTransactionResult.FallbackStatus.FALLBACK_NOAPPS :
                config.getFallbackReason().equals("noread") ? UEMTransactionResult.FallbackStatus.FALLBACK_NOREAD : UEMTransactionResult.FallbackStatus.NO_FALLBACK);
        return result;
    }
}
