package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The reader's command channel. add() sends one command frame; the reader's answer to it, handed
 * in through answer(), releases await(). An answer still unclaimed when the next command goes out
 * is dropped.
 */
class Md5Store {
    private final Semaphore answered = new Semaphore(0);
    private OutputStream out;
    private byte[] last;

    synchronized void open(OutputStream out) {
        this.out = out;
    }

    synchronized void add(byte[] frame) {
        answered.drainPermits();
        last = frame;
        try {
            if (out == null)
                throw new IOException("The reader is not connected");
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            // nobody will answer a command that was not sent
            answered.release();
        }
    }

    void resend() {
        if (last != null)
            add(last);
    }

    void answer() {
        answered.release();
    }

    /** False when the reader did not answer in time. */
    boolean await() throws InterruptedException {
        return answered.tryAcquire(UEMConstants.TIMEOUT_SOCKET, TimeUnit.SECONDS);
    }
}
