/*
 * Callback contract that exposes a context and accepts a resumption result as an Object.
 */
package app.coroutines;

public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
