package com.talvilin.middleware.publicclasses;

/**
 * Any update checks and status will send one of these messages...<br>
 * OK: Everything is already updated.<br>
 * NEEDS_UPDATE: There is an updated needed and can be done automatically. <br>
 * MIDDLEWARE_NEEDS_UPDATE: There is an updated for the library. <br>
 * CASTLES_NEEDS_UPDATE: There is an update for the MP200.<br>
 */
public enum MIDDLEWARE_STATUS
{
	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and the
	 * order of values().
	 */
	OK,
	NEEDS_UPDATE,
	CHECKING,
	MIDDLEWARE_NEEDS_UPDATE,
	CASTLES_NEEDS_UPDATE
}
