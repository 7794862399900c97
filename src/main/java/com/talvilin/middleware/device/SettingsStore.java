package com.talvilin.middleware.device;

/**
 * Routes errors decoded from the reader's messages.
 */
interface SettingsStore {
    void reportError(ErrorCode error, boolean fatal);
}
