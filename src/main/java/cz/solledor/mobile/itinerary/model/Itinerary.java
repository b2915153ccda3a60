/*
 * Holds one itinerary: an ordered list of contracts, route points, branch coordinates and summary
 * numbers. It travels as a Parcelable and nests its contracts through Contract.CREATOR. As a map
 * CenterAble it gives the points the map should fit. Its displayed status is worked out from the
 * contracts it holds, not only from the stored status field. The static helpers turn a status code
 * into a color gradient or a label from resources.
 */
package cz.solledor.mobile.itinerary.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLng;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.fragment.MyGoogleMapFragment;

import java.util.ArrayList;

import nil.db.DbObject;

public class Itinerary extends DbObject implements Parcelable, MyGoogleMapFragment.CenterAble {

    public int id;
    public int status;
    public int startTime;
    public int totalDuration;
    public int totalDistance;

    public float branchLat;
    public float branchLng;

    public String title;

    /**
     * The first list holds LatLng route points and the second holds Contract objects in itinerary
     * order. Other methods cast the elements to Contract.
     */
    public ArrayList latLngArrayList;
    public ArrayList contractArrayList;

    public Itinerary() {
        latLngArrayList = new ArrayList();
        contractArrayList = new ArrayList();
    }

    /**
     * Reads fields in the same order writeToParcel writes them, and the lists are created first so
     * readTypedList can fill them.
     */
    public Itinerary(Parcel parcel) {
        this.latLngArrayList = new ArrayList();
        this.contractArrayList = new ArrayList();

        this.id = parcel.readInt();
        this.status = parcel.readInt();
        this.startTime = parcel.readInt();
        this.totalDuration = parcel.readInt();
        this.totalDistance = parcel.readInt();
        this.branchLat = parcel.readFloat();
        this.branchLng = parcel.readFloat();

        parcel.readTypedList(latLngArrayList, LatLng.CREATOR);
        // Each contract is rebuilt through its own parcel constructor, so a change to Contract's
        // parcel layout also changes this stream.
        parcel.readTypedList(contractArrayList, Contract.CREATOR);

        this.title = parcel.readString();
    }

    public static final Creator<Itinerary> CREATOR = new Creator<Itinerary>() {
        @Override
        public Itinerary createFromParcel(Parcel in) {
            return new Itinerary(in);
        }

        @Override
        public Itinerary[] newArray(int size) {
            return new Itinerary[size];
        }
    };

    /**
     * Unlike Contract, each status gets separate start and end colors, giving a real gradient. Any
     * status outside 1 to 5 returns zeros.
     */
    public static int[] getColorByStatus(Context context, int aStatus) {

        Resources resources = context.getResources();
        int[] gradient = new int[2];

        switch (aStatus) {
            case 1:
                gradient[0] = resources.getColor(R.color.status_itinerary_new_start);
                gradient[1] = resources.getColor(R.color.status_itinerary_new_end);
                break;
            case 3:
                gradient[0] = resources.getColor(R.color.status_itinerary_accepted_start);
                gradient[1] = resources.getColor(R.color.status_itinerary_accepted_end);
                break;
            case 4:
                gradient[0] = resources.getColor(R.color.status_itinerary_in_progress_start);
                gradient[1] = resources.getColor(R.color.status_itinerary_in_progress_end);
                break;
            case 5:
                gradient[0] = resources.getColor(R.color.status_itinerary_finished_start);
                gradient[1] = resources.getColor(R.color.status_itinerary_finished_end);
                break;
            case 2:
                gradient[0] = resources.getColor(R.color.status_itinerary_refused_start);
                gradient[1] = resources.getColor(R.color.status_itinerary_refused_end);
                break;
            default:
                break;
        }
        return gradient;
    }

    /**
     * A status code can be used directly as an index here, so it must be between 0 and 5 to stay
     * inside the array.
     */
    public static String[] getStatusArray(Context context) {
        String[] stringArray = new String[6];
        Resources resources = context.getResources();

        // indexed by itinerary status
        stringArray[0] = resources.getString(R.string.itinerary_status_deleted);
        stringArray[1] = resources.getString(R.string.itinerary_status_new);
        stringArray[2] = resources.getString(R.string.itinerary_status_refused);
        stringArray[3] = resources.getString(R.string.itinerary_status_accepted);
        stringArray[4] = resources.getString(R.string.itinerary_status_in_progress);
        stringArray[5] = resources.getString(R.string.itinerary_status_finished);

        return stringArray;
    }

    /**
     * Any contract with the same id is removed first, so adding again moves the contract rather
     * than making a copy. For a list [A1, B2, C3], calling addContract(A1', 2) removes A1, leaving
     * [B2, C3], and then inserts at index 2 to give [B2, C3, A1']. aPosition must be between 0 and
     * the size after removal, or add throws IndexOutOfBoundsException.
     */
    public void addContract(Contract aContract, int aPosition) {

        if (contractArrayList == null) {
            contractArrayList = new ArrayList();
        }

        removeContract(aContract);
        contractArrayList.add(aPosition, aContract);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getBranchLat() {
        return branchLat;
    }

    public float getBranchLng() {
        return branchLng;
    }

    public ArrayList getContractArrayList() {
        return contractArrayList;
    }

    /**
     * Only status 4 counts as finished here, so every contract with any other status code is
     * counted.
     */
    public int getCountOfUnfinishedContracts() {

        int i = 0;

        Contract cn;
        for (Object contract : contractArrayList) {
            cn = (Contract) contract;
            if (cn.getStatus() != 4) {
                ++i;
            }
        }

        return i;
    }

    public int getId() {
        return id;
    }

    public ArrayList getLatLngArrayList() {
        return latLngArrayList;
    }

    /**
     * Builds a new list on each call. The branch point is added only when at least one coordinate
     * is nonzero, so (0,0) is treated as unset. After that comes one point per contract, so a
     * branch at (0,0) with two contracts gives two points.
     */
    @Override
    public ArrayList getPointsToCenterMap() {

        ArrayList latLngArrayList = new ArrayList();

        if (branchLat != 0 || branchLng != 0) {
            latLngArrayList.add(new LatLng(branchLat, branchLng));
        }

        Contract cn;
        for (Object contract : contractArrayList) {
            cn = (Contract) contract;
            latLngArrayList.add(new LatLng(cn.getLat(), cn.getLng()));
        }

        return latLngArrayList;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * The result comes from the contracts, not only from the stored field. A stored 2 always wins.
     * Otherwise any selectable contract gives 3, and no selectable contract gives 5, which
     * includes an empty list. Stored values such as 1 or 4 are never returned.
     */
    public int getStatus() {

        // 2 = refused, 3 = accepted, 5 = finished
        if (status == 2) {
            return 2;
        }

        for (Object contract : contractArrayList) {
            if (((Contract) contract).isSelectable()) {
                return 3;
            }
        }

        return 5;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Matches by id rather than by reference and removes only the first match. Nothing happens if
     * no contract has that id.
     */
    public void removeContract(Contract aContract) {

        int i = 0;
        int index = -1;

        for (Object contract : contractArrayList) {
            if (((Contract) contract).getId() == aContract.getId()) {
                index = i;
                break;
            }
            ++i;
        }

        if (index > -1) {
            // index is an int, so remove(int) removes by position instead of searching for an
            // equal object.
            contractArrayList.remove(index);
        }
    }

    public void setBranchLat(float aBranchLat) {
        branchLat = aBranchLat;
    }

    public void setBranchLng(float aBranchLng) {
        branchLng = aBranchLng;
    }

    public void setContractArrayList(ArrayList aContractArrayList) {
        contractArrayList = aContractArrayList;
    }

    public void setId(int aId) {
        this.id = aId;
    }

    public void setLatLngArrayList(ArrayList aLatLngArrayList) {
        latLngArrayList = aLatLngArrayList;
    }

    public void setStartTime(int aStartTime) {
        startTime = aStartTime;
    }

    public void setStatus(int aStatus) {
        status = aStatus;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public void setTotalDistance(int aTotalDistance) {
        totalDistance = aTotalDistance;
    }

    public void setTotalDuration(int aTotalDuration) {
        totalDuration = aTotalDuration;
    }

    /**
     * Keeps the same order the Parcel constructor reads, with title written last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeInt(startTime);
        dest.writeInt(totalDuration);
        dest.writeInt(totalDistance);
        dest.writeFloat(branchLat);
        dest.writeFloat(branchLng);
        dest.writeTypedList(latLngArrayList);
        dest.writeTypedList(contractArrayList);
        dest.writeString(title);
    }
}
