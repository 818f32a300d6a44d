// Stand-in of the platform's transaction handle: closing it after markRollback restores the store.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * Closing without markRollback does nothing here, while the platform commits the transaction.
     */
    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
