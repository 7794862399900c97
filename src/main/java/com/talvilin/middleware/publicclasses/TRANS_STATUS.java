package com.talvilin.middleware.publicclasses;

/**
 * This is a list of transaction status' that will be sent through {@link UEMiddlewareInterface#onStatusChanged(String)}  <br/>
 * 
 * TRANSACTION_CANCEL_REQUESTED -> The transaction was send to be cancelled.<br/>
 * TRANSACTION_IDLE -> The initial state of the transaction.<br/>
 * TRANSACTION_STARTING -> The Transaction is starting.<br/>
 * TRANSACTION_STARTED -> The Transaction has been started<br/>
 * TRANSACTION_FINALIZING_* -> The Transaction is finalizing.<br/>
 * TRANSACTION_FINISHED -> The Transaction has finished <br/>
 * TRANSACTION_CANCELLED -> The transaction has been cancelled<br/>
 * TRANSACTION_FINISHING -> The Transaction is finishing and cleaning up. <br/>
 * AUTHORIZING_ICC -> The issuer data is being authorized with the ICC <br/>
 * SENDING_AUTH_ONLY -> The information is being sent to the gateway for an authorization only request <br/>
 * SENDING_CC_CREDIT -> The information is being sent to the gateway for a refund <br/>
 * SENDING_AUTHORIZATION_GATEWAY -> The information is being sent to the gateway for an authorization request <br/>
 * SENDING_RECEIPT_REQUEST -> Sending receipt request to the gateway <br/>
 * RECEIVED_PARTIAL_WAITING_USER -> Received Partial Approval from the gateway, waiting on the user <br/>
 * RECEIVED_PARTIAL_APPROVAL -> Received partial approval from the gateway <br/>
 * RECEIVED_PARTIAL_APPROVAL_RESULTS -> Received partial approval results from the customer<br/>
 * RECEIVED_RESULTS_FROM_GATEWAY -> Received results from the gateway <br/>
 * TRANSACTION_STARTED_ON_READER -> Transaction started, payment is completed on the reader <br/>
 * 
 */
public enum TRANS_STATUS
{

	/** The transaction must change interface **/
	TRANSACTION_REQUESTS_CHANGE_INTERFACE("The transaction must change interface"),
	/**The user requested to cancel the transaction*/
	TRANSACTION_USER_REQUESTED_CANCEL("The user requested to cancel the transaction"),
	/**Card was removed before transaction completed*/
	TRANSACTION_CARD_REMOVED("Card was removed before transaction completed"),
	/**Transaction cancel was sent to the MP200*/
	TRANSACTION_CANCEL_REQUESTED("Transaction cancel was sent to the MP200"),
	/**Transaction state is idle*/
	TRANSACTION_IDLE("Transaction state is idle"),
	/**Transaction is starting*/
	TRANSACTION_STARTING("Transaction is starting"),
	/**Transaction has been started*/
	TRANSACTION_STARTED("Transaction has been started"),
	/**finalizing manually keyed transaction*/
	TRANSACTION_FINALIZING_MANUAL("Finalizing manually keyed transaction"),
	/**finalizing contactless transaction*/
	TRANSACTION_FINALIZING_CONTACTLESS("Finalizing contactless transaction"),
	/**finalizing dipped transaction*/
	TRANSACTION_FINALIZING_DIPPED("Finalizing contact transaction"),
	/**finalizing swiped transaction*/
	TRANSACTION_FINALIZING_SWIPED("Finalizing swiped transaction"),
	/**finalizing refund transaction*/
	TRANSACTION_FINALIZING_REFUND("Finalizing refund transaction"),
	/**The Transaction has finished*/
	TRANSACTION_FINISHED("Transaction has finished"),
	/**The transaction has been cancelled*/
	TRANSACTION_CANCELLED("Transaction has been cancelled"),
	/**The Transaction is finishing and cleaning up.*/
	TRANSACTION_FINISHING("Finishing and cleaning up the Transaction"),
	/**The issuer data is being authorized with the ICC*/
	AUTHORIZING_ICC("Authorizing issuer data with ICC"),
	/**The information is being sent to the gateway for an authorization only request*/
	SENDING_AUTH_ONLY("Sending cc:authonly to the gateway"),
	/**Sending cc:decline to the gateway*/
	SENDING_CC_DECLINE("Sending cc:decline to the gateway"),
	/**Sending adjust command to the gateway*/
	SENDING_ADJUST("Sending adjust command to the gateway"),
	/**Sending capture command to the gateway*/
	SENDING_CAPTURE("Sending capture command to the gateway"),
	/**The information is being sent to the gateway for a refund*/
	SENDING_CC_CREDIT("Sending cc:credit to gateway"),
	/**The information is being sent to the gateway for an authorization request*/
	SENDING_AUTHORIZATION_GATEWAY("Sending Authorization Request to the Gateway"),
	/**Sending void:release Authorization Request to the Gateway*/
	SENDING_VOID_RELEASE("Sending void:release Authorization Request to the Gateway"),
	/**Sending receipt request to the gateway*/
	SENDING_RECEIPT_REQUEST("Sending receipt request to the gateway"),
	/**Received Partial Approval from the gateway, waiting on the user*/
	RECEIVED_PARTIAL_WAITING_USER("Received Partial Approval from the gateway, waiting on the user"),
	/**Received partial approval from the gateway*/
	RECEIVED_PARTIAL_APPROVAL("Received Partial Approval from the Gateway"),
	/**Received partial approval results from the customer*/
	RECEIVED_PARTIAL_APPROVAL_RESULTS("Received partial approval results from the customer"),
	/**Received results from the gateway*/
	RECEIVED_RESULTS_FROM_GATEWAY("Received results from the gateway"),
	/**Transaction started, payment is completed on the reader */
	TRANSACTION_STARTED_ON_READER("Transaction started, please complete payment on the MP200 reader");

	/**
	 * Every constant passes one message string, which is kept in text. An enum constructor is
	 * implicitly private, so the statuses are fixed at the list above and cannot be added at run
	 * time. Some messages differ from the constant name; for example,
	 * TRANSACTION_FINALIZING_DIPPED reads "Finalizing contact transaction". Compare constants, not
	 * text.
	 */
	TRANS_STATUS(String text)
	{
		// Stored exactly as passed, with no trimming or null check; every message in the list is a
		// non-empty literal.
		this.text = text;
	}

	/**
	 * Public and not final. Each constant is a single shared instance, so assigning to text
	 * anywhere changes the message for every later reader of that status in the process. Callers
	 * that only display the message should read it and never assign it.
	 */
	public String text;

}
