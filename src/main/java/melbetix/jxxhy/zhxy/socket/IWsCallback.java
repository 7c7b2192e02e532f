/*
 * Receives a typed reply, or a timeout or error that carries the originating Request.
 */
package melbetix.jxxhy.zhxy.socket;

public interface IWsCallback<T> {
	void onSuccess(T response);

	void onTimeout(Request request);

	void onError(String errorMsg, Request request);
}
