/*
 * A callback that receives one result of type R.
 */
package app.result;

public interface ResultListener<R extends Result> {

    void onResult(R result);
}
