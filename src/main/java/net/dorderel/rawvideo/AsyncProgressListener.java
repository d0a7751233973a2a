/*
 * Callback reporting progress, a typed result or a failure of background work.
 */
package net.dorderel.rawvideo;

public interface AsyncProgressListener<T> {
	void onProgressUpdate(float progress);

	void onComplete(T result);

	void onError(Throwable throwable);
}
