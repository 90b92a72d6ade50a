/*
 * Replays one stored event onto another step. advance calls next.transition with the code and
 * event captured at construction, and it returns whatever that call yields. While the step is
 * pending, it ignores further events.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import event.EventInfo;

public class DelegateState implements Step2 {
   private final Step2 next;
   private final ControllerEvent event;
   private final int eventCode;

   /**
    * The event is kept as given and is delivered only when advance runs, not at construction.
    */
   public DelegateState(final Step2 next, int eventCode, ControllerEvent event) {
      this.next = next;
      this.eventCode = eventCode;
      this.event = event;
   }

   @Override
   public final Boolean getAcknowledged() {
      return Boolean.TRUE;
   }

   /**
    * Exceptions from the target's transition propagate out of advance unchanged.
    */
   @Override
   public final Step2 advance() throws Exception {
      // delegate the transition directly
      return this.next.transition(this.eventCode, this.event);
   }

   @Override
   public final String toString() {
      return super.toString();
   }

   @Override
   public final Boolean getSkippable() {
      return Boolean.TRUE;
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
   public Step2 transition(int eventCode, ControllerEvent event) throws Exception {return this;}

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
   public final void release() {}

   @Override
   public final EventInfo getPayload() {
      return null;
   }
}
