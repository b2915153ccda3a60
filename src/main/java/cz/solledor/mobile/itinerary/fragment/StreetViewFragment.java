/*
 * Shows a street-level view of one location in a WebView by filling placeholders in a bundled HTML
 * template with the location's description, latitude, longitude and heading. The location is read
 * from the hosting activity's intent extras in onCreate. The WebView is built in onCreateView, and
 * onResume calls load so the page is rebuilt each time the fragment resumes.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.StreetView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nil.android.fragment.BaseFragment;

public class StreetViewFragment extends BaseFragment {

	public WebView webView;

	public StreetView streetView;

	public void load() {

		if (streetView != null) {

			// The description is HTML-escaped because it is free text placed into markup; the
			// coordinates and heading are inserted as they are.
			String html = readHtml()
					.replace("%title", TextUtils.htmlEncode(streetView.getDescription()))
					.replace("%lat", streetView.getLat())
					.replace("%lng", streetView.getLng())
					.replace("%heading", streetView.getHeading());

			final String mimeType = "text/html";
			final String encoding = "UTF-8";

			webView.loadData(html, mimeType, encoding);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps streetView across activity recreation, while onCreateView
		// still runs again and onResume reloads the new WebView.
		setRetainInstance(true);
		Bundle bundle = getActivity().getIntent().getExtras();

		if (bundle != null) {
			streetView = bundle.getParcelable("streetview");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = (WebView) inflater.inflate(R.layout.fragment_streetview,
				container, false);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setPadding(0, 0, 0, 0);

		return webView;
	}

	@Override
	public void onResume() {
		load();
		super.onResume();
	}

	public final String readHtml() {

		final InputStream raw = getResources().openRawResource(
				R.raw.streetview);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			int i = 0;
			// Copies the raw resource one byte at a time; on a read error the bytes read so far
			// are returned, and toString decodes them with the platform default charset.
			while ((i = raw.read()) != -1) {
				stream.write(i);
			}
			raw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return stream.toString();
	}
}
