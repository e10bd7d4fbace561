/*
 * Declares an empty interface with no methods or constants.
 */
package android.support.v7.widget.n0;

public interface a_2 {
}
