/*
 * Declares one no-argument release method that implementers supply.
 */
package app.result;

public interface Releasable {

    void release();
}
