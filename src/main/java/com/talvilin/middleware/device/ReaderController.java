package com.talvilin.middleware.device;

/**
 * Takes the reader's answers to the command that was sent last.
 */
interface ReaderController {
    void resetDevice();
    void retryCommand();
    void setReadResult(int readCode, String rawData, boolean bypass);
    void setWriteResult(boolean ok);
}
