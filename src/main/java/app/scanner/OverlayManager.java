/*
 * Static registry that holds the scanner overlays, hosts them in one OverlayContainer and fans
 * camera events out to them. Callers build the container with createContainer and add overlays.
 * startAll must run before dispatchFrame, dispatchResults or dispatchPause reach any overlay, and
 * stopAll makes them quiet again. The shared running flag also decides whether an overlay added
 * later is started at once. OverlayListener objects hear about additions, removals and clears, and
 * each public method logs and swallows any exception.
 */
package app.scanner;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.DebugLog;
import scanner.DecodeResult;

public class OverlayManager {

    public static void addOverlay(OverlayBase view) {

        try {

            // A view already registered is ignored, so it is never attached or started twice.
            if (overlays.contains(view))
                return;

            overlays.add(view);

            // With no container yet the view is only kept in the list; createContainer attaches it
            // later.
            if (container != null) {
                container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (running) {
                view.onStart();
            }

            // Iterating a Collections.synchronizedList is not guarded by the list itself, so its
            // lock is held for the loop.
            synchronized (listeners) {

                for (OverlayListener listen : listeners) {
                    listen.onOverlayAdded(view);
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static void addListener(OverlayListener listener) {

        try {

            listeners.add(listener);

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static OverlayContainer createContainer(Context context) {

        try {

            // Views are detached from the old container first, because a view with a parent cannot
            // be added to another.
            if (container != null) {

                for (OverlayBase view : overlays) {
                    container.removeView(view);
                }
            }

            container = new OverlayContainer(context);

            // This single LayoutParams object is shared by all the views added below.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            for (OverlayBase view : overlays) {
                container.addView(view, params);
            }

            return container;

        } catch (Exception e) {

            DebugLog.logException(e);
        }

        // Reached only when building the container threw, so callers get null in that case.
        return null;
    }

    public static void dispatchResults(DecodeResult[] results) {

        try {

            synchronized (overlays) {

                for (OverlayBase view : overlays) {

                    // Checked for each overlay, so no results are delivered while stopped; the
                    // loop still walks the list but calls nothing.
                    if (running) {
                        view.onResults(results);
                    }
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static void dispatchPause() {

        try {

            synchronized (overlays) {

                for (OverlayBase view : overlays) {

                    if (running) {
                        view.onPause();
                    }
                }
            }
        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static void dispatchFrame(byte[] frame, int viewWidth, int viewHeight) {

        try {

            synchronized (overlays) {

                for (OverlayBase view : overlays) {

                    if (running) {
                        view.onPreviewFrame(frame, viewWidth, viewHeight);
                    }
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }

    }

    public static void notifyCleared() {

        try {

            synchronized (listeners) {

                for (OverlayListener listen : listeners) {
                    listen.onCleared();
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static void removeOverlay(OverlayBase view) {

        try {

            // onStop runs even when the view was never started or never added.
            view.onStop();

            overlays.remove(view);

            if (container != null) {
                container.removeView(view);
            }

            synchronized (listeners) {

                for (OverlayListener listen : listeners) {
                    listen.onOverlayRemoved(view);
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }

    }

    public static void removeListener(OverlayListener listener) {

        try {

            listeners.remove(listener);
        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static void startAll() {

        try {

            // Set before the loop so overlays added from now on are started immediately by
            // addOverlay.
            running = true;

            synchronized (overlays) {

                for (OverlayBase view : overlays) {
                    view.onStart();
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    public static void stopAll() {

        try {

            // Cleared first so the dispatch methods stop delivering before the overlays are
            // stopped.
            running = false;

            synchronized (overlays) {

                for (OverlayBase view : overlays) {
                    view.onStop();
                }
            }
        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    /**
     * Single add and remove calls are atomic through the wrapper; loops also take its lock.
     */
    private static List<OverlayBase> overlays = Collections.synchronizedList(new ArrayList<OverlayBase>());

    private static List<OverlayListener> listeners = Collections.synchronizedList(new ArrayList<OverlayListener>());

    private static OverlayContainer container = null;

    /**
     * True between startAll and stopAll; it gates onStart in addOverlay and every dispatch.
     */
    private static boolean running = false;

}
