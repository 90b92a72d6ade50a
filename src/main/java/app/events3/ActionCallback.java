/*
 * Callback interface whose single method receives a Task.
 */
package app.events3;

public interface ActionCallback {


    void accept(Task expected);


}
