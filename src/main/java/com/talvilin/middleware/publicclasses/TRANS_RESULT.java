package com.talvilin.middleware.publicclasses;

/**
 * <pre>
 * TRANS_RESULT
 * APPROVED = &quot;Approved&quot;;
 * DECLINED = &quot;Declined, &quot;;
 * ERROR = &quot;Error&quot;;
 * PARTIAL_APPROVAL = &quot;Partial Approval&quot;;
 * TIMEOUT = &quot;Timed out&quot;;
 * </pre>
 */
public enum TRANS_RESULT
{

	/**
	 * The transaction was approved by the host and the card agreed.
	 */
	APPROVED("Approved", "The transaction was approved by he host and the card agreed."),
	/**
	 * The transaction was declined by the host or the card disagreed.
	 */
	DECLINED("Declined, ", "The transaction was declined by the host or card disagreed."),
	/**
	 * There was an error processing the transaction.
	 */
	ERROR("Error", "There was an error processing the transaction."),
	/**
	 * The transaction was partially approved.
	 */
	PARTIAL_APPROVAL("Partial Approval", "The transaction was partially approved."),
	/**
	 * Gateway could not be reached.
	 */
	TIMEOUT("Timed out", "Gateway could not be reached.");

	/**
	 * Each constant holds a short result string and a longer explanation. Both fields are private
	 * with no getter, so only code inside this enum can read them.
	 */
	private TRANS_RESULT(String result, String explain)
	{
		this.result = result;
		this.explain = explain;
	}

	/**
	 * DECLINED's result string ends in a comma and a space; code matching these strings must use
	 * the exact text.
	 */
	private String result;
	private String explain;
}
