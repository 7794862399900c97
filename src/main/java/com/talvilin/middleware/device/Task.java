package com.talvilin.middleware.device;

/**
 * One step of the reader update: a reader request or a gateway fetch. It runs on the caller's thread.
 */
abstract class Task {
    abstract void execute();
}
