/*
 * Shows the spare parts of two storages, my storage and central storage, as the two pages of a
 * ViewPager, each with a matching action-bar tab and each page a StorageSparePartFragment. The
 * inner StoragePagerAdapter creates or restores the pages and records them in two static fields.
 * The activity uses those fields to forward callbacks: dialog ids 18 and 19 go to the page in
 * view, and download results go to the page picked by request id. A finished request 1 updates the
 * central page and then starts request 0 for the my-storage page. The forwarding relies on the
 * adapter having set those fields first.
 */
package cz.solledor.mobile.itinerary.activity;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.fragment.StorageSparePartFragment;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.ArrayList;

import okhttp3.Response;

public class StorageActivity extends BaseActivity implements ActionBar.TabListener {

    /**
     * Page index 0 is my storage and 1 is central storage; the callbacks compare getCurrentItem
     * with 0 to pick the fragment.
     */
    public ViewPager mViewPager;

    /**
     * Assigned by StoragePagerAdapter.instantiateItem whenever it puts a page in the pager, created
     * or restored, so each field holds the page this screen shows. The dialog and download
     * callbacks below reach the pages only through these fields.
     */
    public static StorageSparePartFragment myStorageSparePartFragment;
    public static StorageSparePartFragment centralStorageSparePartFragment;


    @Override
    public void dialogOnBtnClickListener(int id, DialogFragment dialog, int btnId) {
        super.dialogOnBtnClickListener(id, dialog, btnId);

        // Every id reaches the base class first. Ids 18 and 19 are then also passed to the page in
        // view, and any page other than 0 counts as central storage.
        switch (id) {
            case 18:
            case 19:
                if (mViewPager.getCurrentItem()==0)
                    myStorageSparePartFragment.dialogOnBtnClickListener(id, dialog, btnId);
                else
                    centralStorageSparePartFragment.dialogOnBtnClickListener(id, dialog, btnId);
                break;
        }
    }

    @Override
    public void dialogOnCancelListener(int id, DialogFragment dialog) {
        super.dialogOnCancelListener(id, dialog);

        // Same routing as for button clicks, applied to cancelled dialogs.
        switch (id) {
            case 18:
            case 19:
                if (mViewPager.getCurrentItem()==0)
                    myStorageSparePartFragment.dialogOnCancelListener(id, dialog);
                else
                    centralStorageSparePartFragment.dialogOnCancelListener(id, dialog);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);

        // The adapter is attached before the tabs are built, because the tab loop below asks it
        // for the page count and titles.
        StoragePagerAdapter pagerAdapter = new StoragePagerAdapter(getFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);


        //Configure the action bar
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // Swiping to a page selects its tab, and onTabSelected moves the pager to the selected
        // tab, so tab and page stay in step whichever one the user touches.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });


        // Tabs are added in page order, so a tab's position equals its page index; getCount is 2,
        // so this adds the two storage tabs.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {

            actionBar.addTab(
                    actionBar.newTab()
                            .setText(pagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        // The activity title is cleared; the tabs carry the page names.
        setTitle("");
    }


    @Override
    public void onDownloadDataListener(Object data, Response response, int idRequest) {
        super.onDownloadDataListener(data, response, idRequest);

        // The request id picks the receiving page: 0 and 2 go to my storage, 1 goes to central
        // storage, and any other id reaches only the base class.
        switch (idRequest) {
            case 0:
            case 2:
                myStorageSparePartFragment.onDownloadDataListener(data, response, idRequest);
                break;

            case 1:
                centralStorageSparePartFragment.onDownloadDataListener(data, response, idRequest);

                // Once central storage is loaded, the spare-part list is requested again with
                // request id 0, so its result comes back through case 0 to the my-storage page.
                // The request posts the current group's id as ag and the value 1 as at.
                ArrayList<RequestParam> postParams = new ArrayList<RequestParam>();
                postParams.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
                postParams.add(new RequestParam("at", String.valueOf(1)));

                executeRequestAsync(RequestData.prepareUrl("/cnt/mobilePlan/getSparePartList", "https://"), postParams, 0);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Works because tab positions match page indices.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class StoragePagerAdapter extends FragmentPagerAdapter {

        public StoragePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The base adapter calls this only for a page the fragment manager does not hold yet. The
         * storage argument is inverted against the page index: page 0 (my storage) gets 1, and
         * page 1 (central) gets 0. The new page is also stored in its static field.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment=null;

            switch (position) {
                case 0:
                    myStorageSparePartFragment = new StorageSparePartFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("storage", 1);
                    myStorageSparePartFragment.setArguments(bundle1);
                    fragment = myStorageSparePartFragment;
                    break;

                case 1:
                    centralStorageSparePartFragment = new StorageSparePartFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("storage", 0);
                    centralStorageSparePartFragment.setArguments(bundle2);
                    fragment = centralStorageSparePartFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored screen gets its pages back from the fragment manager without getItem.
            Object fragment = super.instantiateItem(container, position);
            // Position 0 sets the my-storage field; any other position sets the central field.
            if (position == 0)
                myStorageSparePartFragment = (StorageSparePartFragment) fragment;
            else
                centralStorageSparePartFragment = (StorageSparePartFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles become the tab labels; positions other than 0 and 1 give null.
            switch (position) {
                case 0:
                    return getString(R.string.my_storage);
                case 1:
                    return getString(R.string.central_storage);
            }
            return null;
        }
    }


}
