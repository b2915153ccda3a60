package nil.android.listener;

import okhttp3.Response;

/**
 * Download callbacks; each method receives the request's integer status code.
 */
public interface DownloadDataListener {
	public void onDownloadDataListener(Object data, Response response, int status);

	public boolean onFail(int status);

	public void onTryAgain(int status);
}
