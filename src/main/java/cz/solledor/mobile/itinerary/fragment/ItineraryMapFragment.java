/*
 * Draws one itinerary on a map. The itinerary comes from the host activity's intent, its detail is
 * requested from the server in onCreate, and addOnMap draws the parsed route, branch and
 * contracts. The request and the map load can finish in either order, so requestDone lets
 * whichever callback comes last do the drawing. After the map loads, an optional location
 * permission is requested; once it is granted, the first location update recentres the map to show
 * both the route and the user.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.ArrayList;

import nil.json.JSONArray;
import nil.util.Permission;
import nil.util.PermissionCallback;

import okhttp3.Response;

/**
 * Map of one itinerary with its contracts
 */
public class ItineraryMapFragment extends BaseMapFragment implements GoogleMap.OnMyLocationChangeListener, PermissionCallback {

	/**
	 * requestDone becomes true once the detail is parsed; allreadyCentered becomes true after the
	 * first location fix has recentred the map.
	 */
	public boolean allreadyCentered = false, requestDone = false;
	public Itinerary itinerary;

	public final void addOnMap(Itinerary itinerary) {
		final ArrayList<Contract> list = itinerary.getContractArrayList();
		final ArrayList<Itinerary> itineraryArray = new ArrayList<>();
		itineraryArray.add(itinerary);

		// Centres on this single itinerary before any overlays are added.
		gMapFrag.centerMap(itineraryArray);

		// Exactly 0.0 for both coordinates means there is no branch position, so no branch marker
		// is placed.
		if (itinerary.getBranchLat() != 0.0 || itinerary.getBranchLng() != 0.0) {
			gMapFrag.addMarker(new MarkerOptions().position(new LatLng(itinerary.getBranchLat(),
			                                                           itinerary.getBranchLng())).snippet("").anchor(0.5f,
			                                                                                                         0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_blue)));
		}

		gMapFrag.getMap().addPolyline(new PolylineOptions().addAll(itinerary.getLatLngArrayList())
		                                                   .color(Color.RED)
		                                                   .width(5));

		// Contracts are numbered from 1 in list order; the pre-increment gives the first marker 1.
		int i = 0;

		for (Contract contract : list) {
			final Bitmap bitMap = getBitMapmaker(getActivity(),
			                                     String.valueOf(++i),
			                                     R.drawable.marker_ball_green);
			// Each contract gets a green numbered marker, with its contract as title and its name
			// plus status label joined by <br> as snippet, followed by its own red route segment.
			gMapFrag.addMarker(new MarkerOptions().position(new LatLng(contract.getLat(),
			                                                           contract.getLng()))
			                                      .title(contract.getContract())
			                                      .snippet(contract.getName() + "<br>" + ContractUtil.getContractStatus(
					                                      contract).getLabel())
			                                      .anchor(0.5f,
			                                              0.5f)
			                                      .icon(BitmapDescriptorFactory.fromBitmap(bitMap)));
			gMapFrag.getMap().addPolyline(new PolylineOptions().addAll(contract.getLatLngArrayList())
			                                                   .color(Color.RED)
			                                                   .width(5));
		}
	}

	/**
	 * Returns a copy of the drawable resource with the text drawn centred on it, for use as a
	 * numbered marker icon.
	 */
	public final Bitmap getBitMapmaker(Context gContext, String gText, int resId) {
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources,
		                                             resId);
		Bitmap.Config bitmapConfig = bitmap.getConfig();

		// Some decoded bitmaps report no config; ARGB_8888 is used then so the copy can still be
		// made.
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}

		// Decoded resources can be immutable and Canvas needs a mutable bitmap, hence the copy
		// with mutable set to true.
		bitmap = bitmap.copy(bitmapConfig,
		                     true);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// Text size is 14 dp converted to pixels, for example 28 px at density 2.
		paint.setTextSize(14 * scale);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setShadowLayer(1f,
		                     0f,
		                     1f,
		                     Color.WHITE);

		Rect bounds = new Rect();
		paint.getTextBounds(gText,
		                    0,
		                    gText.length(),
		                    bounds);

		// Centres the text: x is half the free width, and the baseline y sits half the text height
		// below the middle. For example, a 60x60 icon with 16x20 text bounds gives x 22 and y 40.
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = (bitmap.getHeight() + bounds.height()) / 2;

		canvas.drawText(gText,
		                x,
		                y,
		                paint);

		return bitmap;
	}

	public final void initMyLocation() {
		// The permission check waits 500 ms after map load, and is skipped when the fragment has
		// been removed by then. Location is optional, so a denial leaves the map working without it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				final Permission permission = new Permission(ItineraryMapFragment.this);
				permission.setRequired(false);
				permission.addPermission(Manifest.permission.ACCESS_FINE_LOCATION,
				                         R.string.permission_location);
				permission.check();
			}
		},
		          500);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The itinerary must be in the activity intent as a parcelable extra. Its id drives the
		// detail request, and the parsed detail is written back into this same object.
		itinerary = getActivity().getIntent().getParcelableExtra("itinerary");
		final ArrayList<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("ag",
		                            AppState.getActualGroup().getId().toString()));
		params.add(new RequestParam("ai",
		                            String.valueOf(itinerary.getId())));
		executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/itineraryDetail",
		                                                    "https://"),
		                             params,
		                             0);
	}

	@Override
	public void onDetach() {
		// Listeners are cleared so map callbacks no longer reach this fragment after it leaves its
		// activity.
		if (gMapFrag != null) {
			gMapFrag.setMapLoadLister(null);

			if (gMapFrag.getMap() != null) {
				gMapFrag.getMap().setOnMyLocationChangeListener(null);
			}
		}

		super.onDetach();
	}

	@Override
	public void onDownloadDataListener(Object data,
	                                   Response response,
	                                   int id) {
		super.onDownloadDataListener(data,
		                             response,
		                             id);
		// The id is not checked, since this fragment issues only request 0.
		ParserUtil.parseItineraryDetailJSONArray((JSONArray) data,
		                                         itinerary);
		requestDone = true;

		// If the map is not ready yet, drawing is left to onMapLoad, which checks requestDone.
		if (gMapFrag.getMap() != null) {
			addOnMap(itinerary);
		}
	}

	@Override
	public void onMapLoad() {
		// Covers the other order, in which the detail arrived before the map.
		if (gMapFrag.getMap() != null && requestDone) {
			addOnMap(itinerary);
		}

		initMyLocation();
	}

	@Override
	public void onMyLocationChange(Location location) {
		final LatLng loc = new LatLng(location.getLatitude(),
		                              location.getLongitude());

		// Location updates can still arrive after the fragment is removed. Resources are not
		// touched in that state.
		if (!isAdded()) {
			return;
		}

		final MarkerOptions gpsMarker = new MarkerOptions().position(loc)
		                                                   .title(getResources().getString(R.string.my_location))
		                                                   .snippet("")
		                                                   .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_transparent));

		// Center the map only on the first location fix
		if (itinerary != null && !allreadyCentered) {
			// The itinerary's centring points plus the current location, so both the route and the
			// user fit in view.
			final ArrayList<LatLng> latLngMapCenter = itinerary.getPointsToCenterMap();
			latLngMapCenter.add(loc);
			gMapFrag.centerMapArray(latLngMapCenter);
			allreadyCentered = true;
		}
	}

	@Override
	public void permissionCallback() {
		// The location layer and its listener are enabled only here, after the permission is
		// granted.
		gMapFrag.getMap().setMyLocationEnabled(true);
		gMapFrag.getMap().setOnMyLocationChangeListener(this);
	}

	@Override
	public void permissionCallbackFail() {
	}
}
