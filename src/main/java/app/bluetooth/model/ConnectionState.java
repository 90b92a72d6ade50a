/*
 * Enumerates connection states, including the failure, timeout and idle outcomes.
 */
package app.bluetooth.model;

public enum ConnectionState {
   disconnected,
   connecting,
   connected,
   disconnecting,
   failure,
   timeout,
   idle;
}
