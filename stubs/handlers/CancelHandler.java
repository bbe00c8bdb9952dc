// Stand-in for the coroutine library's internal CancelHandler (not public API): runs its action
// with the cause of a cancellation.
package handlers;

import java.util.function.Consumer;

public class CancelHandler {
    private final Consumer<Throwable> action;

    public CancelHandler(Consumer<Throwable> action) {
        this.action = action;
    }

    public void invoke(Throwable cause) {
        action.accept(cause);
    }
}
