/*
 * An empty marker interface that declares no methods, so implementers take on no calls.
 */
package com.common.android.analyticscenter.listener;

public interface UnityMessageListener {
}
