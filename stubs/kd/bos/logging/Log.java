/* Stand-in for the host platform (kd.bos): a logger; each "{}" in the message takes the next argument. */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);
}
