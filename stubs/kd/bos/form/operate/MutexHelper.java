/*
 * Stand-in for the business platform's mutex helper: names the mutex group that an operation of an entity locks
 * under. The stand-in has no mutex-group configuration, so each operation is its own group.
 */
package kd.bos.form.operate;

public class MutexHelper {

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }
}
