/*
 * Describes one file attached to a contract: its id, name, MIME type, time value, status and
 * extension. It travels as a Parcelable, so the Parcel constructor reads the six fields in the
 * same order writeToParcel writes them.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContractFile implements Parcelable {

    public int id;
    public String name;
    public String mime;
    public int time;
    public int status;
    public String extension;

    public ContractFile() {
    }

    /**
     * Reads the fields in this order: id, name, mime, time, status, extension. This must match
     * writeToParcel exactly, or later values are read into the wrong fields.
     */
    public ContractFile(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.mime = parcel.readString();
        this.time = parcel.readInt();
        this.status = parcel.readInt();
        this.extension = parcel.readString();
    }

    /**
     * Parcelable needs this factory to rebuild the object from a parcel.
     */
    public static final Creator<ContractFile> CREATOR = new Creator<ContractFile>() {
        @Override
        public ContractFile createFromParcel(Parcel in) {
            return new ContractFile(in);
        }

        @Override
        public ContractFile[] newArray(int size) {
            return new ContractFile[size];
        }
    };

    public String getExtension() {
        return extension;
    }

    public int getId() {
        return id;
    }

    public String getMime() {
        return mime;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getTime() {
        return time;
    }

    public void setExtension(String aExtension) {
        extension = aExtension;
    }

    public void setId(int aId) {
        this.id = aId;
    }

    public void setMime(String aMime) {
        mime = aMime;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setStatus(int aStatus) {
        this.status = aStatus;
    }

    public void setTime(int aTime) {
        this.time = aTime;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keeps the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mime);
        dest.writeInt(time);
        dest.writeInt(status);
        dest.writeString(extension);
    }
}
