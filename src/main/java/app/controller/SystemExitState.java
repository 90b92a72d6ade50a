/*
 * Terminal step that closes the listener registry and then finishes the platform with the exit
 * code given at construction. advance returns this and transition returns null for every event, so
 * the step offers no next step.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.manager.ManagerFactory;
import event.EventInfo;

public class SystemExitState implements Step2 {
   private final int code;
   public ManagerFactory context;

   public SystemExitState(int code, final ManagerFactory context) {
      this.code = code;
      this.context = context;
   }

   @Override
   public final Boolean getAcknowledged() {
      return Boolean.FALSE;
   }

   @Override
   public final Step2 advance() {
      // Marking the registry closed comes first, so it is already closed when finishWithResult
      // runs.
      context.getListenerRegistry().markClosed();
      this.context.getPlatform().finishWithResult(this.code);
      return this;
   }

   public final String toString() {
      // The code is appended with no separator: code 3 gives ControllerStateSystemExit3.
      return "ControllerStateSystemExit" + this.code;
   }

   @Override
   public final Boolean getSkippable() {
      return Boolean.FALSE;
   }

   @Override
   public Integer[] getLevels() {return null;}

   @Override
   public ChangeTracker getPendingAction() {return null;}

   @Override
   public boolean isReady() {return false;}

   @Override
   public boolean isFinished() {return false;}

   @Override
   public Step2 transition(int eventCode, ControllerEvent event) {return null;}

   @Override
   public final boolean isRetryable() {
      return true;
   }

   @Override
   public final boolean needsReset() {
      return false;
   }

   @Override
   public final int getResultCode() {
      return 0;
   }

   @Override
   public final void release() {
   }

   @Override
   public final EventInfo getPayload() {
      return null;
   }
}
