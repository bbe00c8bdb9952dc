// Stand-in for the coroutine library's internal lock waiter (not public API). The app only
// passes it along, so it holds nothing.
package sync;

public class LockWaiter {
}
