package com.talvilin.middleware.device;

/**
 * Handed out by UEMiddleware.getAdvancedAPI() for advanced configuration; it has no members yet.
 */
public class AdvancedApi {
}
