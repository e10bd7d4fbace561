/*
 * Declares a single boolean query, checkWeakReference, for implementers to answer.
 */
package com.dallarex.axablesdk.operation;

public interface ReferenceCheckable {

    boolean checkWeakReference();
}
