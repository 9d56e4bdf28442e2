/*
 * Generic Parcelable result holding a success flag, an error code and message, a cache flag, an
 * integer type and a free-form extra string. Subclasses set type in their constructors and
 * override generateExtra to pack their own fields into extra. A receiver gets a plain LPCSResult
 * from CREATOR and calls getResult to rebuild the subclass from type and extra.
 */
package com.syteza.cloudservice.lpcs;

import android.os.Parcel;
import android.os.Parcelable;

public class LPCSResult implements Parcelable {
    /**
     * Always builds the base class, whatever subclass was written, so subclass data survives only
     * inside extra.
     */
    public static final Creator<LPCSResult> CREATOR = new Creator<LPCSResult>() {
        @Override // android.os.Parcelable.Creator
        public LPCSResult createFromParcel(Parcel source) {
            return new LPCSResult(source);
        }

        @Override // android.os.Parcelable.Creator
        public LPCSResult[] newArray(int size) {
            return new LPCSResult[size];
        }
    };
    private boolean success;
    private String errCode;
    private String errMsg;
    private boolean isCache;
    /**
     * -1 matches no case in getResult, so an untyped result converts to itself.
     */
    protected int type = -1;
    protected String extra;

    /**
     * Defaults are not successful, error code "0" and an empty message, while type and extra keep
     * their initial values of -1 and null.
     */
    public LPCSResult() {
        this.success = false;
        this.errCode = "0";
        this.errMsg = "";
        this.isCache = false;
    }

    protected LPCSResult(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String toString() {
        return super.toString() + "@success:" + this.success + " errCode:" + this.errCode + " errMsg:" + this.errMsg + " isCache:" + this.isCache + " extra " + generateExtra();
    }

    protected String generateExtra() {
        return this.extra;
    }

    // Converts this generic result into the subclass matching its type.
    public LPCSResult getResult() {
        // Each fromResult copies the status fields and parses extra in its own format, for example
        // JSON for type 3 and a used&total pair for type 1.
        switch (this.type) {
            case 1:
                return LPCSUsage.fromResult(this);
            case 2:
                return LPCSMediaStore.fromResult(this);
            case 3:
                return LPCSPhotoDetail.fromResult(this);
            case 4:
                return LPCSTrashBin.fromResult(this);
            case 5:
                return LPCSCloudAlbums.fromResult(this);
            default:
                return this;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: type, success byte, error code, message,
     * cache byte, extra. Changing one side without the other shifts every field after the change.
     */
    public void readFromParcel(Parcel source) {
        this.type = source.readInt();
        this.success = source.readByte() != 0;
        this.errCode = source.readString();
        this.errMsg = source.readString();
        this.isCache = source.readByte() != 0;
        this.extra = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.errCode);
        dest.writeString(this.errMsg);
        dest.writeByte(this.isCache ? (byte) 1 : (byte) 0);
        // Uses generateExtra rather than the extra field, so a subclass's current field values are
        // what go into the parcel.
        dest.writeString(generateExtra());
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return this.errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isCache() {
        return this.isCache;
    }

    public void setCache(boolean cache) {
        this.isCache = cache;
    }
}
