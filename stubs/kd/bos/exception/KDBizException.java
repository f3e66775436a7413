/*
 * Stand-in for the business platform's business exception: a failure with a message for the user.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
