/*
 * Collects the counts of one multipart-upload cleanup through Lombok setters and getters, then
 * writes them as a single info log line when printCleanupReport is called.
 */
package org.jalrenor.storage.binstore.ifc;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Counts of a cleanup of old multipart uploads, logged as a report.
 */
@Slf4j
@Getter
@Setter
public class MultipartUploadCleanupInfo {

    private int candidatesForCleanup;
    private int finishedStatusToBeVerified;
    private int nonFinishedWithoutSha1;
    private int nonFinishedStatusToBeVerified;
    private int nonFinishedStatusDeletedFromStorage;

    /**
     * Logs the five counters in field order; int fields start at zero, so any count never set
     * prints as 0.
     */
    public void printCleanupReport() {
        log.info("Multipart uploads cleanup: {} candidates, {} finished to verify, {} unfinished without sha1, " +
                        "{} unfinished to verify, {} unfinished deleted from storage", candidatesForCleanup,
                finishedStatusToBeVerified, nonFinishedWithoutSha1, nonFinishedStatusToBeVerified,
                nonFinishedStatusDeletedFromStorage);
    }
}
