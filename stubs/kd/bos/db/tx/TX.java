/* Stand-in for the host platform (kd.bos): opens a transaction (joining an open one). */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
