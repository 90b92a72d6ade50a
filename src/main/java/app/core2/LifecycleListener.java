package app.core2;

/**
 * Told when the activity that shows it pauses and resumes (the current screen).
 */
public interface LifecycleListener {

    void onPause();

    void onResume();
}
