/*
 * Stand-in for the business platform's handle of one transaction scope: closing it ends the scope, rolling the whole
 * transaction back when the scope was marked for rollback.
 */
package kd.bos.db.tx;

import kd.bos.db.StandInDatabase;

public class TXHandle implements AutoCloseable {

    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            StandInDatabase.end(rollback);
        }
    }
}
