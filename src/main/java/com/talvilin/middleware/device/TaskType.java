/*
 * Names four kinds of device task, visible only inside this package.
 */
package com.talvilin.middleware.device;

enum TaskType {
    GET_KSN_INFO, GET_DEVICE_INFO, GET_MERCHANT_CAPABILITIES, GET_MD5_FILE_FROM_GATEWAY
}
