package com.talvilin.middleware.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The rules of the reader's frames, status codes, TLVs and card messages that a sale rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderFramesTest {

    @Before
    public void idle() {
        DeviceState.disconnected = false;
        DeviceState.cardEntryMode = UEMConstants.CardEntryMode.NONE;
        SessionState.md5Files.clear();
    }

    /** A reader frame around payloadHex, with its length and XOR LRC. */
    private static byte[] frame(String payloadHex) {
        byte[] wrapped = ByteUtils.wrap(ByteUtils.hexToBytes(payloadHex));
        return ByteUtils.hexToBytes(HexUtil.bytesToHex(ByteUtils.lengthBytes(wrapped)) + HexUtil.bytesToHex(wrapped));
    }

    private static Object decode(String hex) {
        return new MessageDecoder().decodeMessage(ByteUtils.hexToBytes(hex));
    }

    @Test
    public void commandsAreFramedWithLengthAndLrc() throws Exception {
        assertEquals("001184656D765F636F6E6669672E786D6C00F8",
                HexUtil.bytesToHex(Mp200PayloadBuilder.buildNullTerminatedString("emv_config.xml")));
        // the write command counts its own length by hand: command, block number, data, LRC
        assertEquals("0007A30001010203A2", HexUtil.bytesToHex(Mp200PayloadBuilder.buildWriteFile(new byte[]{1, 2, 3}, "0001")));
        assertEquals("0003F603F5", HexUtil.bytesToHex(Mp200PayloadBuilder.wrapWithHeader((byte) 3)));
    }

    @Test
    public void statusPayloadsBecomeErrorCodes() {
        assertEquals(ErrorCode.TRANSACTION_CANCEL_BUTTON, decode("0003A002A2"));
        assertEquals(ErrorCode.INVALID_FILE, decode("0003B011A1"));      // the index reads as decimal
        assertEquals(ErrorCode.UNKNOWN_B_ERROR, decode("0003B00ABA"));   // and as hex when it is not
        assertEquals(ErrorCode.MP200_DEVICE_RESET, decode("0003F404F0")); // F and B match on the high nibble
        assertEquals(ErrorCode.MP200_TAMPERED, decode("0003F202F0"));
        assertEquals(ErrorCode.LRC_ERROR_B, decode("0003B20200"));       // a bad LRC does not hide a status
    }

    @Test
    public void okPayloadsAreAcksReadResultsOrDeviceInfo() {
        MP200Response ack = (MP200Response) decode(HexUtil.bytesToHex(frame("0000")));
        assertTrue(ack.isWriteOrPending());
        assertEquals(0, ack.getWriteCode());

        String md5 = "D41D8CD98F00B204E9800998ECF8427E";
        MP200Response read = (MP200Response) decode(HexUtil.bytesToHex(frame("0000" + md5)));
        assertTrue(read.isReadResult());
        assertEquals(md5, read.getRawData());

        DeviceState.expectingDeviceInfo = true;
        String info = HexUtil.asciiToHex(String.format("%-8s%-16s%-16s%-8s%-8s", "V", "P", "S", "H", "16082641")) + "0064" + "00".repeat(16);
        MP200Response device = (MP200Response) decode(HexUtil.bytesToHex(frame("0000" + info)));
        assertEquals(242, device.getCommandCode());
        assertEquals(HexUtil.asciiToHex("16082641"), device.getDataMap().get("swVersion"));
        assertEquals("64", device.getDataMap().get("batteryLevel"));
    }

    @Test
    public void framesShorterThanTheirLengthAreDropped() {
        assertNull(decode("0005000000"));
        assertNull(decode("00"));
    }

    @Test
    public void tlvTagsLengthsAndValues() {
        HashMap<String, String> tags = EmvTlvParser.getInstance().parseTlv(
                "5F2004444F452F" + "9F108102ABCD" + "50820100" + "41".repeat(256) + "DFAE04021111" + "DFAE05022222" + "9F390105" + "C10100" + "9F360101",
                true, false);
        assertEquals("DOE/", tags.get("5F20"));
        assertEquals("ABCD", tags.get("9F10"));   // long form: the length is in the next byte
        assertEquals("41".repeat(256), tags.get("50")); // and here in the next two
        assertEquals("11112222", tags.get("99"));  // PIN block and its KSN join as tag 99
        assertEquals("05", tags.get("9F39"));
        assertNull(tags.get("9F36"));              // parsing stops at a tag it does not know
    }

    @Test
    public void swipedSalesCarryTheirTracks() {
        DeviceState.iccTags = null;
        HashMap<String, String> sale = new HashMap<>();
        sale.put("command", "cc:sale");
        sale.put("amount", "12.50");
        sale.put("magswipe", HexUtil.asciiToHex("02%B4111111111111111^DOE/J^2512?;4111111111111111=2512?"));
        assertTrue(GatewayClient.create(null, null).sendSale(new HashMap<>(sale)).contains("&UMmagstripe=enc://"));

        // a swipe the reader did not encrypt goes as its two tracks
        sale.put("iccdata", "{\"9F39\":\"90\",\"9F02\":\"000000001250\",\"DFAE03\":\"00000000000000000000\"}");
        assertTrue(GatewayClient.create(null, null).sendSale(new HashMap<>(sale)).contains("&UMmagstripe="
                + GatewayClient.formEncode("%B4111111111111111^DOE/J^2512?;4111111111111111=2512?") + "&"));

        // an encrypted tap read as a stripe goes wrapped with the reader's key serial
        sale.put("KSN", "FFFF9876543210E00001");
        sale.put("iccdata", "{\"9F39\":\"91\",\"9F02\":\"000000001250\",\"DFAE02\":\"A1B2C3\"}");
        assertTrue(GatewayClient.create(null, null).sendSale(sale).contains("&UMiccdata="
                + GatewayClient.formEncode("{\"k\":\"FFFF9876543210E00001\",\"p\":\"c\",\"t\":\"A1B2C3\"}") + "&"));
    }

    @Test
    public void cardMessagesRevealEntryModeAndFallback() {
        Object[] tap = (Object[]) decode(HexUtil.bytesToHex(frame("54" + "9F390107" + "5F2A020840")));
        assertEquals(UEMConstants.CardEntryMode.ICC_CTLS, tap[1]);
        assertEquals(UEMConstants.CardEntryMode.ICC_CTLS, DeviceState.cardEntryMode);

        Object[] chip = (Object[]) decode(HexUtil.bytesToHex(frame("52" + "9F390180" + "DF7908" + HexUtil.asciiToHex("20250301") + "5F2A020840")));
        assertEquals(UEMConstants.CardEntryMode.ICC_CONTACT, chip[1]);
        assertEquals(HexUtil.asciiToHex("20250301"), ((MP200Response) chip[0]).getDataMap().get("DF79")); // the reader's own date
        assertTrue(DeviceState.getInstance().isFallback());
        assertEquals("noread", DeviceState.getInstance().getFallbackReason());

        // a card message with a single tag ends the transaction's data
        Object[] single = (Object[]) decode(HexUtil.bytesToHex(frame("52" + "9F390105")));
        assertTrue(((MP200Response) single[0]).isProcessed());
    }
}
