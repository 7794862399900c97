/*
 * Defines the fixed set of error and status codes that the middleware reports, each paired with a
 * readable message held in its text field. Callers pick a constant and read text to show or log
 * the message. Besides failures, the set also includes non-failure states such as NO_ERROR,
 * HANDLED, UPDATING and UPDATE_COMPLETE.
 */
package com.talvilin.middleware.struct;

/***
 * Enum of error response from the Middleware
 */

public enum UE_ERROR {

	// Middleware Errors
	MP200_SYSTEM_ERROR("MP200 System Error"),
	MP200_TAMPERED("MP200 Tampered"),
	/**
	 * Neither this nor HANDLED reports an active failure; HANDLED's message points to the logs for
	 * details.
	 */
	NO_ERROR("There was no error or none was set"),
	HANDLED("There was an error but it was handled, check logs"),
	
	GENERAL_EXCEPTION_CAUGHT("Exception from Exception class caught, stack trace printed"),
	UNHANDLED_ERROR("Unhandled Error, please report this"),
	UNHANDLED_EXCEPTION("An Exception was thrown which was unhandled, transaction will cancel"),
	
	NO_BT_DEVICE("No BT Device was found, check BT settings"),
	UNHANDLED_EXCEPTION_CAUGHT("Caught an unhandled exception that would have caused a crash, please report"),
	/**
	 * This is the update-specific form of ALREADY_STARTED on the next line, which covers any other
	 * process that is still running.
	 */
	UPDATE_ALREADY_STARTED("An update method has been called but has already started, wait for it to complete and try again"),
	ALREADY_STARTED("This process has already been started, please wait for it to finish"),
	INVALID_UPDATE_PARAMETER("User tried to select a configuration that their account is not capable of"),
	USER_INPUT_EXCEPTION("The user input contains an invalid or null parameter"),
	TIMEOUT_GATEWAY("Gateway connection timed out, check internet connection."),
	BAD_SWIPE("Bad Swipe"),
	GATEWAY_CONNECTION_ERROR("Connection to the gateway failed"),
	
	// MP200 Errors
	INVALID_AMOUNT("Amount Invalid"),
	INVALID_COMMAND("Command invalid"),
	REFNUM_REQUIRED("Transaction RefNum required for command"),
	NOT_SUPPORTED("Requested function not supported by hardware"),
	NOT_CONNECTED("Device Not Connected"),
	/**
	 * Only a few texts, such as this one and those at 37 and 39, start with a short code and a '|'
	 * separator, so code that splits on '|' must allow for texts without one.
	 */
	TRANSACTION_CANCEL_BUTTON("A2|Transaction terminated by pressing Cancel button"),
	INVALID_MAG_STRIPE("A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)"),
	TRANSACTION_INVALID_PIN("Invalid PIN"),
	LOW_BATTERY("F1|Low Battery"),
	NOT_ENOUGH_SPACE_FOR_UPDATE("Not Enough Free Space For Update"),
	MP200_COMMAND_TIMEOUT("MP200 timed out waiting for command"),
	TRANSACTION_REQUESTS_CHANGE_INTERFACE("Transaction cannot be completed on this interface. Please change interface."),
	UPDATE_FAILED("Update failed"),
	RECEIPT_NOT_FOUND("Requested receipt not found"),
	TRANSACTION_NOT_FOUND("Requested transaction not found"),
	RECEIPT_FORMAT_NOT_FOUND("Receipt is not available in the requested format"),
	USB_CONNECTION_CLOSED("USB Connection has been closed, please reconnect"),
	
	// Gateway Errors
	GATEWAY_401_UNAUTHORIZED("The user is not authorized to perform this action"),
		UPDATE_COMPLETE("The update has completed"), // Technically not an error
		/**
		 * Several constants share a line here, but declaration order still sets ordinal() and the
		 * order of values().
		 */
		INVALID_TERMINAL_CONFIG("Invalid terminal config from user"), TRANSACTION_CARD_REMOVED(
				"Transaction Terminated, Card Removed"), TRANSACTION_CARD_ERROR(
				"Transaction Terminated, Card Error"), NO_DEVICES_FOUND(
				"No eligible BT or USB device was found on connect"), TRANSACTION_ALREADY_IN_PROCESS(
				"A transaction is already in progress"), UPDATING("Updating files"), TIMEOUT_MIDDLEWARE(
				"Middleware timed out"),
				
		DEVICE_DISCONNECTED("The device has become disconnected.  If a transaction was started it will be cancelled."),
				/**
				 * Unlike DEVICE_DISCONNECTED, this reports that an operation was refused because a
				 * device is connected.
				 */
				DEVICE_CONNECTED(
				"The requested operation can not be performed while device is connected"), USER_REQUESTED_REBOOT(
				"The user requested a reboot.  If a transaction was started it will be cancelled.");
	
	
	public String text;
	
	/**
	 * Enum constructors are implicitly private, and this one runs once per constant when the class
	 * initializes.
	 */
	private UE_ERROR(String str){
		text = str;
		
	}

}
