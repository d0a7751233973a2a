/*
 * Callback that receives one result of asynchronous work, typed by T.
 */
package net.dorderel.rawvideo;

public interface AsyncListener<T> {
	void onResult(T result);
}
