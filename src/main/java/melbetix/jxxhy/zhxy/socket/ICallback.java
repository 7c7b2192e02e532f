/*
 * Receives an asynchronous operation's typed result, failure text, progress fraction or coded
 * error.
 */
package melbetix.jxxhy.zhxy.socket;

public interface ICallback<T> {
	void onSuccess(T response);

	void onFail(String msg);

	void inProgress(float progress, long total, int id);

	void error(int event, String msg);
}
