/*
 * Stand-in for the host platform's listener of uploads to a control.
 */
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
