/*
 * Callback contract for reporting a result code, cancellation, an error message or an idle state.
 */
package app.core2;

public interface ProxyCallback
{
    void onResult(int resultCode);
    void onCancel();

    void onError(String error);

    void onIdle();
}
