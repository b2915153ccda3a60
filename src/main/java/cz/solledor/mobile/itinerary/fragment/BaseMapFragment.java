/*
 * Abstract base for screens that host a Google map in R.id.map_container and get the map through
 * the MapLoadLister callback. Each time the fragment starts and Play Services is available, it
 * looks up the map child fragment by tag, then creates and registers it or re-attaches itself as
 * listener to the one it found.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.solledor.mobile.itinerary.R;

import nil.android.fragment.BaseFragment;
import nil.util.GooglePlayService;

/**
 * BaseMapFragment class
 */
public abstract class BaseMapFragment extends BaseFragment implements MyGoogleMapFragment.MapLoadLister
{
	public MyGoogleMapFragment	gMapFrag;

	/**
	 * @see BaseFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_base_map, container, false);
	}

	/**
	 * @see BaseFragment#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if(GooglePlayService.isAvailable(getActivity()))
		{
			FragmentManager fM = getFragmentManager();
			gMapFrag = (MyGoogleMapFragment) fM.findFragmentByTag("lib.nil.fragment.google.map.fragment");

			// A fresh map fragment replaces the container's content when none exists or when
			// _onCreate is set; after _onSaved the existing one only gets this instance as
			// listener again.
			if((gMapFrag == null) || _onCreate)
			{
				gMapFrag = new MyGoogleMapFragment();
				gMapFrag.setMapLoadLister(this);
				fM.beginTransaction().replace(R.id.map_container, gMapFrag, "lib.nil.fragment.google.map.fragment").commit();
			}
			else if(_onSaved)
			{
				gMapFrag.setMapLoadLister(this);
			}
		}
	}
}
