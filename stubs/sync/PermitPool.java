// Stand-in for the coroutine library's internal semaphore (not public API): a counting semaphore
// of java.util.concurrent.
package sync;

import java.util.concurrent.Semaphore;

public class PermitPool extends Semaphore {
    public PermitPool(int permits) {
        super(permits);
    }
}
