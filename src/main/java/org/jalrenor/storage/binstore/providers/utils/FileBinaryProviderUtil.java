/*
 * Directory checks for file-based providers: one makes sure a directory exists, creating it and
 * its parents if missing, the other tests write permission; failed checks log and return false,
 * and exceptions are logged and rethrown.
 */
package org.jalrenor.storage.binstore.providers.utils;

import java.io.File;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class FileBinaryProviderUtil {

    public static boolean isDirReadable(File dir) {
        try {
            // Short-circuit: mkdirs runs only when the directory is absent, so an existing
            // directory passes without a create attempt.
            if (!dir.exists() && !dir.mkdirs()) {
                log.error("Could not create dir '{}'", dir.getAbsolutePath());
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Error while trying to create dir '{}'", dir.getAbsolutePath());
            throw e;
        }
    }

    public static boolean isDirWriteable(File dir) {
        try {
            if (!dir.canWrite()) {
                log.error("Could not verify if dir '{}' is writable", dir.getAbsolutePath());
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Error while trying to verify if dir '{}' is writable", dir.getAbsolutePath());
            throw e;
        }
    }

}
