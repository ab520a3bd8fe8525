/* Stand-in for the host platform (kd.bos): the platform's unchecked business exception. */
package kd.bos.exception;

public class KDException extends RuntimeException {
}
