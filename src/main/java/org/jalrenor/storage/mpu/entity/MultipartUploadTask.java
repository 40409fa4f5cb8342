/*
 * Keeps a status and a data object behind volatile references, so a replacement set by one thread
 * is seen by others; the progress helpers go through whichever data object is current and need it
 * non-null.
 */
package org.jalrenor.storage.mpu.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An upload being completed on this node: its status and data.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class MultipartUploadTask {

    private volatile MultipartUploadStatus status;
    private volatile MultipartUploadData data;

    public int getProgress() {
        return data.getProgress();
    }

    public void setProgress(int progress) {
        data.setProgress(progress);
    }

    /**
     * Adds to the stored value, e.g. progress 40 plus 10 leaves 50.
     */
    public void addProgress(int progress) {
        data.setProgress(data.getProgress() + progress);
    }
}
