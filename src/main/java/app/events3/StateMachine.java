package app.events3;

import app.error.Connection;
import app.error.ProtocolException;
import app.events2.ChangeTracker;
import app.events2.ScreenValueChangeData;
import app.layout.ErrorInfo;
import app.quiz.listener.QuizListener;
import app.store4.CachedRecordStore;
import event.EventInfo;
import tracking.SequenceTracker;

/**
 * Drives a chain of {@link Step2} states, dispatching events to the active one.
 */
public class StateMachine implements EventSink, ResultCallback2, ManagerCallbacks {

    // Active state that processes events.
    private Step2 state;

    // Owner notified when the machine closes.
    private final ManagerCallbacks owner;

    // Client context receiving results, requests and refreshes.
    private final ClientContext2 transport;

    // Pending delayed event task.
    private DelayedTask pendingTask;

    // Connection handed to scheduled tasks.
    private Connection context;

    // Pending task that drains the event queue.
    private volatile DelayedSyncTask timeoutTask;

    // Receives failures raised while processing events.
    private final ErrorLog listener;

    // Signals whether the underlying persistent store session has been started.
    private boolean sessionOpen = false;

    /**
     * Configuration toggles that customize how the controller dispatches work.
     */
    private final EventOptions config;

    /**
     * Store whose session is opened and closed as the states request.
     */
    private final CachedRecordStore persister;

    private final QuizListener monitor;

    /**
     * Runs the delayed tasks scheduled by this machine.
     */
    private final ActionCallback dispatcher;

    // Identifier for the currently active state.
    private int currentId = 0;

    // Time until which repeated events are ignored.
    private volatile long lastActivity = 0;

    // Period in milliseconds during which repeated events are ignored.
    private final long timeoutMillis;

    // True once a failure has been reported.
    private boolean failed = false;

    // Indicates whether most events are queued instead of handled immediately.
    private final boolean queued;

    // Sequence tracking for incoming events
    private volatile SequenceTracker tracker;

    // Events are received and cached for future processing.
    private volatile EventQueue queue;

    // Indicates whether queue is processing
    private volatile boolean dispatching;

    // Indicates whether processing for the current event is ongoing.
    private volatile boolean busy;

    /**
     * Constructs a state machine.
     *
     * @param owner the owner notified on close
     * @param client the client context used to issue follow-up requests
     * @param errorStore the error log recording failures
     * @param config configuration toggles for the action
     * @param queued {@code true} to queue most events instead of handling them immediately
     * @param timeoutMillis period in milliseconds during which repeated events are ignored
     * @param persister store whose session the states control
     * @param monitor optional monitor (may be {@code null})
     * @throws Exception if initialisation fails
     */
    public StateMachine(
            ManagerCallbacks owner,
            ClientContext2 client,
            ErrorLog errorStore,
            EventOptions config,
            boolean queued,
            long timeoutMillis,
            CachedRecordStore persister,
            QuizListener monitor)
            throws Exception {
        this.queued = queued;
        this.timeoutMillis = timeoutMillis;
        context = config.getClient();
        this.dispatcher = config.getCallback();
        this.config = config;
        this.persister = persister;
        this.monitor = monitor;
        this.owner = owner;
        transport = client;
        this.listener = errorStore;
        this.tracker = new SequenceTracker();
        this.queue = new EventQueue();
        this.dispatching = false;
        this.busy = false;
    }

    /** Discards any queued incoming events pending dispatch. */
    private void clearQueue() {
        queue.clear();
    }

    /** Clears the sequence tracking. */
    private void resetTracker() {
        tracker.reset();
    }

    /**
     * Translates an unexpected failure into an {@link ErrorInfo} snapshot for reporting.
     *
     * @param exception the failure encountered
     * @param code the event code being processed
     * @param payload optional event payload
     * @return diagnostic information describing the failure
     */
    private final ErrorInfo buildErrorReport(Exception exception, int code, Object payload) {
        ErrorInfo info;

        // ProtocolExceptions keep their own details; anything else is reported under ERR000 with
        // its class and message.
        if (exception instanceof ProtocolException) {
            info = new ErrorInfo((ProtocolException) exception);
        } else {
            info = new ErrorInfo("ERR000", exception.getClass().toString(), exception.getMessage());
        }

        info.setTitle("Error");
        info.setSourceDetail("Event: " + code, "State: " + this.state);
        info.addInfo("state=" + this.state + " " + describeType(this.state));
        info.addInfo("evtID=" + code);
        if (payload != null) {
            info.addInfo("data=" + payload.getClass().getName());
        }
        return info;
    }
    

    /**
     * Determines whether an incoming code bypasses queuing when queued processing
     * is enabled.
     *
     * @param eventId identifier for the inbound event
     * @param data optional event-specific context
     * @return {@code true} when the event should be processed immediately
     */
    private boolean isDroppable(int eventId, ControllerEvent data) {
        // Bypass codes: 235 and 236 always, and 244 unless its ScreenValueChangeData trigger is 2
        // or 3. A 244 without such data also bypasses.
        switch (eventId) {
            case 235:
            case 236:
                return true;
            case 244:
                if (data != null) {
                    Object payload = data.getValue();
                    if (payload != null && payload instanceof ScreenValueChangeData) {
                        ScreenValueChangeData change = (ScreenValueChangeData) payload;
                        byte reason = change.getTrigger();
                        return reason != 2 && reason != 3;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Hands the result code and payload of the supplied {@link Step2} to the client context.
     *
     * @param state the state whose result is being reported
     */
    private final void dispatchResultCode(Step2 state) {
        if (monitor != null) {
            monitor.onStop();
        }
        int resultCode = state.getResultCode();
        EventInfo payload = state.getPayload();
        // Code 0 means there is nothing to report; the monitor is stopped either way.
        if (resultCode != 0) {
            try {
                this.transport.scheduleTask(this.currentId, resultCode, payload, this);
            } catch (Exception exception) {
                throw new ProtocolException(
                        (short) 3,
                        resultCode + "/" + payload,
                        exception,
                        (byte) 4);
            }
        }
    }

    /**
     * Advances the machine to the supplied state, repeatedly invoking its
     * advance logic until a state returns itself or {@code null}.
     *
     * @param newState first state to process
     * @param performTermination {@code true} to skip reporting results and scheduling
     */
    private final void transitionTo(Step2 newState, boolean performTermination) {
        // Each new state is released, installed under a fresh id and advanced. The loop ends when
        // a state returns itself or null.
        try {
            while (newState != null) {
                final Step2 oldState = this.state;
                // Re-entering the current state does not restart it. If it is finished, its
                // pending action or next timer follows; otherwise busy just clears.
                if (newState == oldState) {
                    ChangeTracker pendingAction = oldState.getPendingAction();
                    if (this.state.isFinished()) {
                        cancelPendingTask();
                        if (!performTermination) {
                            // Hand the pending action to the client context.
                            if (pendingAction != null) {
                                // Unlike the null branch, busy is left set here.
                                this.transport.dispatchRequest(pendingAction, this);
                            } else {
                                busy = false;
                            }
                            chooseNextState();
                        }
                    } else {
                        busy = false;
                    }
                    return;
                }
                if (newState == oldState) {
                    return;
                }
                if (oldState != null) {
                    oldState.release();
                }

                // The old drain task and queued events are dropped before the new state is
                // installed. The id increment makes tasks and events for the old state stale.
                busy = false;
                cancelTimeout();
                clearQueue();
                this.state = newState;
                cancelPendingTask();
                currentId++;
                // Session and tracker changes apply before advance(), so the new state runs with
                // them.
                applySessionState(newState.getAcknowledged());
                resetIf(newState.needsReset());
                final Step2 nextState = newState.advance();
                // A state that returns itself is stable: its result is reported and its timers are
                // armed.
                if (nextState == newState) {
                    if (!performTermination) {
                        dispatchResultCode(newState);
                        chooseNextState();
                    }
                    return;
                }
                newState = nextState;
            }
            // Reached when advance() returns null; timers follow the last installed state, even
            // during termination.
            chooseNextState();
        } catch (Exception exception) {
            // Any failure, including one from release or the store, is rewrapped with both states
            // named.
            throw new ProtocolException(
                    (short) 2,
                    newState + "/" + this.state,
                    exception,
                    (byte) 4);
        }
    }

    /**
     * Cancels any pending task and hands the new one to the dispatcher.
     *
     * @param task the task to dispatch
     */
    private final void scheduleTask(DelayedTask task) {
        // Only one delayed task is pending at a time; a new one cancels the previous.
        cancelPendingTask();
        pendingTask = task;
        dispatcher.accept(task);
    }

    /**
     * Schedules a task that drains the event queue.
     *
     * @param delay delay in milliseconds
     */
    private final void scheduleTimeout(int delay) {
        this.timeoutTask = new DelayedSyncTask(currentId, this, delay, this.context);
        dispatcher.accept(this.timeoutTask);
    }

    /**
     * Schedules the event with the smallest delay from the active state's levels,
     * or delivers it at once when that delay is not positive.
     */
    private final void chooseNextState() {

        // Each slot holds a delay in milliseconds, and null slots are skipped.
        final Integer[] queue = this.state.getLevels();
        if (queue != null) {
            int ix = -1;
            int l = Integer.MAX_VALUE;
            for (int i = 0; i < queue.length; ++i) {
                if (queue[i] != null) {
                    int j = queue[i];
                    // Strict less-than keeps the lowest index on ties. For example, {null, 500,
                    // 200, 200} picks index 2 and schedules code 232 after 200 ms.
                    if (j < l) {
                        ix = i;
                        l = j;
                    }
                }
            }
            if (ix >= 0) {
                // Level index i maps to event code 230 + i.
                int actionCode = ix + 230;
                // Zero or negative delays deliver on this thread, re-entering the synchronized
                // deliver path.
                if (l > 0) {
                    scheduleTask(new DelayedTask(this.currentId, this, l, actionCode, null, this.context));
                } else {
                    deliverNext(this.currentId, actionCode);
                }
            }
        }
    }

    /** Cancels the pending queue-draining task. */
    private final void cancelTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }

    /**
     * Cancels the previously pending delayed task if one exists.
     */
    private final void cancelPendingTask() {
        final DelayedTask task = pendingTask;
        if (task != null) {
            task.cancel();
            this.pendingTask = null;
        }
    }

    /**
     * Clears sequence tracking when requested by the workflow state.
     *
     * @param reset {@code true} to reset the tracker
     */
    private void resetIf(boolean reset) {
        if (reset) {
            resetTracker();
        }
    }

    /**
     * Finishes the open store session, if any.
     *
     * @throws Exception if the store fails
     */
    private void endSession() throws Exception {
        // Acts only while a session is open, so a second call does nothing.
        if (sessionOpen) {
            this.persister.beginTransaction();
            sessionOpen = false;
        }
    }

    /**
     * Returns a string describing the supplied object type.
     *
     * @param instance object whose type should be reported
     * @return formatted type description
     */
    private static String describeType(Object instance) {
        // Tolerates null so that error reports can be built before any state is set.
        return instance == null ? null : instance.getClass().toString();
    }

    /**
     * Reports an execution failure to the error log and to the client context.
     * A second failure closes the owner instead.
     *
     * @param code event that triggered the failure
     * @param data event payload
     * @param exception error encountered
     */
    private final void handleFailure(int code, Object data, Exception exception) {
        try {
            // Store errors while closing the session are ignored, so the failure is still
            // reported.
            suspendSession();
        } catch (Exception ignored) {
        }

        if (this.listener != null) {
            this.listener.handleException(
                    new ProtocolException(
                            (short) 2,
                            "State: " + this.state,
                            exception,
                            (byte) 4));
        }
        cancelPendingTask();

        // The first failure goes to the client as code 9999 with id -1. Any later one closes the
        // owner; only start() clears the mark.
        if (failed) {
            owner.markClosed();
        } else {
            failed = true;
            ErrorInfo info = buildErrorReport(exception, code, data);
            transport.scheduleTask(-1, 9999, info, this);
        }
    }

    /**
     * Closes the open store session, if any, after a failure.
     *
     * @throws Exception if the store fails
     */
    private void suspendSession() throws Exception {
        if (sessionOpen) {
            this.persister.endTransaction();
            sessionOpen = false;
        }
    }

    /**
     * Opens a new persistent store session.
     *
     * @throws Exception if the store cannot be opened
     */
    private void beginSession() throws Exception {
        // Opens the store at most once until the session is ended.
        if (!sessionOpen) {
            this.persister.openStore();
            sessionOpen = true;
        }
    }

    /**
     * Applies the session state requested by the workflow.
     *
     * @param activated requested state (may be {@code null} to leave unchanged)
     * @throws Exception if the store session cannot be updated
     */
    private void applySessionState(Boolean activated) throws Exception {
        if (activated != null) {
            if (activated) {
                beginSession();
            } else {
                endSession();
            }
        }
    }

    /**
     * Passes an acknowledgement to the sequence tracker.
     *
     * @param sequence sequence number being acknowledged
     */
    @Override
    public void acknowledge(long sequence) {
        tracker.acknowledge(sequence);
    }

    /**
     * Queues a delayed action until the supplied milliseconds have elapsed.
     *
     * @param id identifier for the state machine
     * @param code action code to dispatch
     * @param data optional result data
     * @param delay delay in milliseconds
     */
    @Override
    public void enqueue(int id, int code, ControllerEvent data, int delay) {
        // Code 0 is dropped. Any delay, including 0, runs through a DelayedTask and replaces the
        // pending one.
        if (code == 0) {
            return;
        }
        scheduleTask(new DelayedTask(id, this, delay, code, data, this.context));
    }

    /**
     * Marks a sequence number as done in the sequence tracker.
     *
     * @param sequence sequence number to mark
     */
    @Override
    public void markDone(long sequence) {
        tracker.markDone(sequence);
    }

    /** @return {@code true} while an event is being processed */
    @Override
    public boolean isWaiting() {
        return busy;
    }

    /**
     * Delivers the given code together with the client context's current session data.
     * Failures are reported through the failure handler.
     *
     * @param id identifier for the state machine
     * @param code action code to dispatch
     * @see #deliver
     */
    @Override
    public synchronized void deliverNext(int id, int code) {
        if (code == 0) {
            return;
        }
        try {
            // Uses the client's current session data as the payload, so callers supply none.
            ControllerEvent current = transport.getSession();
            deliver(id, code, current);
        } catch (Exception exception) {
            handleFailure(code, null, exception);
        }
    }

    /**
     * Receives events for this state machine. Repeated events within the timeout period
     * are ignored, external events (249) are checked against the sequence tracker and
     * possibly queued, and 234 drains that queue.
     *
     * @param id identifier for the state machine
     * @param code action code to dispatch
     * @param data optional result data
     * @return 1 when handled, 0 when ignored, negative when an external event is rejected
     */
    @Override
    public int handleEvent(int id, int code, ControllerEvent data) {
        // MAX_VALUE marks the machine closed; both markClosed and event 252 set it.
        if (currentId == Integer.MAX_VALUE) {
            return 0;
        }

        // An event inside the window is dropped, but the window still restarts from now. With
        // timeout 500 and events at 0 and 300, the second is ignored and the window runs to 800.
        if (updatesActivity(code)) {
            long currentTime = System.currentTimeMillis();
            boolean add = (lastActivity >= currentTime);
            lastActivity = currentTime + timeoutMillis;
            if (add) {
                return 0;
            }
        }

        if (code == 249) {

            if (data != null && data.getValue() != null && data.getValue() instanceof ExternalEventData) {
                ExternalEventData nextEvent = (ExternalEventData) data.getValue();

                long sourceID = nextEvent.getSourceId();
                nextEvent.getEventId();

                // Accepted when the tracker expects this source, or in timed mode, which bypasses
                // sequence checks.
                if (tracker.isExpected(sourceID) || config.isTimed()) {
                    if (nextEvent.isEventTypeZero()) {

                        // Duplicates are rejected unless the options are timed.
                        if (tracker.isDuplicate(sourceID) && !config.isTimed()) {
                            return -1;
                        }

                        // Keep this order: record before delivery, commit after it.
                        tracker.record(sourceID);

                        deliver(id, code, data);

                        tracker.commit(sourceID);

                        return 1;

                    } else if (nextEvent.isEventTypeOne()) {
                        deliver(id, code, data);
                    } else {
                        // Queue the event; it is delivered later by event 234.
                        queue.enqueue(nextEvent);
                        // A drain is scheduled only when none is delivering; a running drain
                        // reschedules itself while events remain.
                        if (!dispatching) {
                            scheduleTimeout(0);
                        }
                    }
                    return 1;
                } else {
                    // Unexpected source sequence.
                    return -2;
                }
            } else {
                // No external event data.
                return -3;
            }
        } else if (code == 234) {

            // Drops any other scheduled drain so only this one proceeds.
            cancelTimeout();

            // Deliver one queued external event unless one is already being delivered.
            if (!dispatching && queue.hasEvents()) {
                ExternalEventData nextData = queue.dequeue();
                // deliver handles its own exceptions, so the flag normally clears right after.
                dispatching = true;
                deliver(id, 249, new ObjectHolder(nextData));
                dispatching = false;
            }

            // Reschedule while events remain queued.
            if (queue.hasEvents()) {
                // Queued events are delivered at least 100 ms apart.
                scheduleTimeout(100);
            }

            return 1;
        } else {
            // In queued mode, other codes return as a zero-delay DelayedTask that replaces any
            // pending task.
            if (queued && !isDroppable(code, data)) {
                enqueue(id, code, data, 0);
            } else {
                // Ignore events coming from outdated states.
                if (id != currentId) {
                    return 0;
                }

                deliver(id, code, data);
            }
            return 1;
        }
    }

    /** Clears the busy flag. */
    @Override
    public void clearBusy() {
        busy = false;
    }

    /** Stops the machine from accepting further events. */
    @Override
    public void markClosed() {
        // Tasks and queues are left alone; delivery paths see MAX_VALUE and drop events.
        currentId = Integer.MAX_VALUE;
    }

    /** Process an action. */
    @Override
    public synchronized void deliver(int id, int code, ControllerEvent data) {

        // Code 0 never reaches a state; it always restarts the activity window and refreshes the
        // client.
        if (code == 0) {

            if (updatesActivity(code)) {
                lastActivity = System.currentTimeMillis() + timeoutMillis;
            }
            transport.refresh();
            return;
        }

        try {
            if (currentId == Integer.MAX_VALUE) {
                return;
            }
            // Mark the machine busy; 234 and 249 first wait until it is free.
            switch (code) {
                case 235:
                case 236:
                case 244:
                    busy = true;
                    break;
                case 234:
                case 249:
                    // Spins in 50 ms steps and swallows interrupts. This method's lock is held
                    // meanwhile, so only unsynchronized paths such as clearBusy can release it.
                    while (busy) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {
                        }
                    }
                    busy = true;
                    break;
            }
            // Retryable states pause the client before each event.
            if (state != null && state.isRetryable()) {
                transport.pause();
            }

            // After a failure every further event closes the owner.
            if (failed) {
                // Bumping the id makes events carrying the old id stale.
                currentId++;
                owner.markClosed();
                return;
            }

            // Codes of 250 and above skip the stale-id check.
            if (state == null) {
                return;
            } else if (code < 250) {
                // Events for an outdated state are ignored unless the state is ready.
                if (currentId != id && !state.isReady()) {
                    return;
                }
            }
            // External events leave the scheduled delayed task running; every other event cancels
            // it.
            if (code != 249) {
                cancelPendingTask();
            }

            // The current state may open or end the store session before transitioning; null
            // leaves it unchanged.
            applySessionState(state.getSkippable());

            final Step2 newState = state.transition(code, data);
            // Event 252 finishes the machine.
            final boolean exit = (code == 252);
            // For 252, the final states are entered without reporting results or arming timers.
            transitionTo(newState, exit);
            endSession();
            if (exit) {
                // Set after transitionTo so the final transition still runs; later events are
                // ignored.
                currentId = Integer.MAX_VALUE;
                owner.markClosed();
            }
        } catch (Exception exception) {
            handleFailure(code, data, exception);
        } finally {
            // Runs on early returns too, so every nonzero code refreshes the client.
            if (updatesActivity(code)) {
                lastActivity = System.currentTimeMillis() + timeoutMillis;
            }
            transport.refresh();
        }
    }

    /** @return the identifier of the active state */
    @Override
    public synchronized int getStateId() {
        return currentId;
    }

    /**
     * Prepares the instance by selecting an initial state.
     *
     * @param state the initial state
     */
    public synchronized void start(Step2 state) {
        try {
            // Clears the failure mark, so a restarted machine reports one more failure before
            // closing.
            failed = false;
            transitionTo(state, false);
            endSession();
        } catch (Exception exception) {
            handleFailure(251, state, exception);
        }
    }

    /** Determines whether the code refreshes the activity timeout. */
    private boolean updatesActivity(int code) {
        // These codes never restart the window, so they are never dropped as repeats.
        switch (code) {
            case 234:
            case 235:
            case 236:
            case 244:
            case 249:
                return false;
            default:
                return true;
        }
    }
}
