/*
 * Stand-in for the business platform's operation progress: switching to an asynchronous run is a no-op here, the
 * operation always runs to its end in the caller's thread.
 */
package kd.bos.entity.plugin;

public class OperateProgress {

    public void swithToAsyn() {
    }
}
