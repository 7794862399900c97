/*
 * Each constant carries a fixed text. For reader status codes the text starts with the code and a
 * bar, such as "B4|Invalid Parameter". Connection, decoding and local failures have plain text
 * with no code. MP200Exception uses this text as its default detail and as its reason, and its
 * message starts with the constant's name.
 */
package com.talvilin.middleware.device;

/**
 * Errors inside the device layer: the reader's A, B and F status codes, decoding and connection
 * failures. DeviceCore turns them into the public UE_ERROR for the callback.
 */
enum ErrorCode {
    /**
     * These first constants describe local or connection conditions rather than a reader status
     * code.
     */
    CONNECTION_FAILED("Connection to the MP200 failed"),
    CONNECTION_LOST("Connection to the MP200 was lost"),
    ERROR_DECODING_MP200("MP200 response could not be decoded"),
    NO_ERROR_FINISH("No error, let the transaction finish"),
    UNHANDLED_ERROR("Unhandled Error"),
    LOW_BATTERY("F1|Low Battery"),
    BAD_SWIPE("E99|Bad Swipe"),
    UNKNOWN_A_ERROR("UNCAUGHT A-ERROR FROM MP200"),
    UNKNOWN_B_ERROR("UNCAUGHT B-ERROR FROM MP200"),
    UNKNOWN_F_ERROR("UNCAUGHT F-ERROR FROM MP200"),
    MP200_SYSTEM_ERROR("F0|MP200 System Error"),
    MP200_TAMPERED("F2|MP200 Tampered"),
    /**
     * F3 and F4 have the same text, so only the constant itself tells them apart.
     */
    MP200_HOST_CANCEL("F3|MP200 Device Resetting"),
    MP200_DEVICE_RESET("F4|MP200 Device Resetting"),
    MP200_COMMAND_TIMEOUT("MP200 timed out waiting for command"),
    MP200_TRANSACTION_ERROR("A0|Transaction Error"),
    SECURITY_ERROR("B0|Security Error"),
    LRC_ERROR_B("B2|Command checksum (LRC) fail"),
    INVALID_COMMAND("B3|Invalid command"),
    INVALID_PARAMETER("B4|Invalid Parameter"),
    INVALID_KEY("B5|Invalid key"),
    INVALID_FILE("B11|Invalid File"),
    INVALID_MAG_STRIPE("A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)"),
    TRANSACTION_CANCEL_BUTTON("A2|Transaction terminated by pressing Cancel button"),
    TRANSACTION_CARD_ERROR("A3|Transaction terminated (card error)"),
    TRANSACTION_CARD_REMOVED("A4|Transaction terminated (card removed)"),
    UPDATE_ALREADY_STARTED("An update has already started"),
    GENERAL_IO_EXCEPTION("I/O error"),
    INVALID_ENTRY_METHOD("Invalid card entry method"),
    FORMATTING_EXCEPTION("Badly formatted number"),
    INVALID_MP200_INPUT_PARAMETER("Invalid input parameter for the MP200");

    /**
     * Set once by the constructor and never changed.
     */
    public final String text;

    ErrorCode(String text) {
        this.text = text;
    }
}
