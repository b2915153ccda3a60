package nil.android.listener;

import okhttp3.Response;

/**
 * Download callbacks; each method receives the id the request was started with.
 */
public interface DownloadDataListener {
	public void onDownloadDataListener(Object data, Response response, int requestId);

	public boolean onFail(int requestId);

	public void onTryAgain(int requestId);
}
