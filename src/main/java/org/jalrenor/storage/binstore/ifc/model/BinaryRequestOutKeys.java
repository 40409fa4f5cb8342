/*
 * Names the MDC keys under which an outbound request's method, URL, duration, status and related
 * details are logged.
 */
package org.jalrenor.storage.binstore.ifc.model;

/**
 * MDC keys of the outbound request log.
 */
public enum BinaryRequestOutKeys {
    KEY_METHOD("method"),
    KEY_URL("url"),
    KEY_DURATION("duration"),
    KEY_STATUS("status"),
    KEY_MESSAGE("message"),
    KEY_SHA1("sha1"),
    KEY_LENGTH("length"),
    KEY_REPO("repo"),
    KEY_DATE_TIME("date_time");

    private final String keyName;

    BinaryRequestOutKeys(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Returns the lowercase key; for example, KEY_DATE_TIME gives date_time.
     */
    public String getKeyName() {
        return keyName;
    }
}
