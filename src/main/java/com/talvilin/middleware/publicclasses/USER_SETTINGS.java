package com.talvilin.middleware.publicclasses;

/**
 * User settings of the terminal.
 */
public enum USER_SETTINGS
{
	/**
	 * Ordinals follow declaration order, so reordering changes ordinal() values.
	 */
	LOGOS,
	TIP_ADJUST,
	MSR_DEBIT,
	EMV_DEBIT,
	CONTACT_EMV,
	CTLS_EMV,
	CARD_SELECT
}
