/*
 * Carries one photo's metadata as a typed result built on the generic parcelable result. The photo
 * fields travel inside the base class's extra string as one JSON object. generateExtra writes them
 * under keys equal to the field names, and fromResult reads the same keys back once
 * LPCSResult.getResult sees type 3. A key spelled differently on either side silently comes back
 * as 0 or an empty string.
 */
package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

public class LPCSPhotoDetail extends LPCSResult {
    /**
     * Only photoTime, width, height and size are numbers; every other value is kept as the string
     * found in the JSON, with no parsing.
     */
    private long photoTime;
    private String make;
    private String model;
    private int width;
    private int height;
    private long size;
    private String detectedFileTypeName;
    private String focalLength;
    private String shutterSpeedValue;
    private String fNumber;
    private String isoSpeedRatings;
    private String location;

    /**
     * Copies the four status fields through setters, then fills the photo fields from extra; the
     * extra string itself is not copied, because generateExtra rebuilds it from the fields.
     */
    public static LPCSPhotoDetail fromResult(LPCSResult super_) {
        LPCSPhotoDetail result = new LPCSPhotoDetail();
        result.setSuccess(super_.isSuccess());
        result.setErrCode(super_.getErrCode());
        result.setErrMsg(super_.getErrMsg());
        result.setCache(super_.isCache());
        // With a null extra, every photo string stays null and every number stays 0.
        if(super_.extra!=null){
            JSONObject json = null;
            try {
                // If extra is not valid JSON, this throws, the stack trace is printed, and the
                // result is still returned with its status set and its photo fields at their
                // defaults.
                json = new JSONObject(super_.extra);
                // The opt getters do not throw on a missing key; for example {"width":4000} gives
                // width 4000, height 0 and make as an empty string.
                result.photoTime=json.optLong("photoTime");
                result.make=json.optString("make");
                result.model=json.optString("model");
                result.width=json.optInt("width");
                result.height=json.optInt("height");
                result.size=json.optLong("size");
                result.detectedFileTypeName=json.optString("detectedFileTypeName");
                result.focalLength=json.optString("focalLength");
                result.shutterSpeedValue=json.optString("shutterSpeedValue");
                result.fNumber=json.optString("fNumber");
                result.isoSpeedRatings=json.optString("isoSpeedRatings");
                result.location=json.optString("location");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * writeToParcel and toString in the base class call this instead of reading extra, so these
     * fields are what they see.
     */
    @Override
    protected String generateExtra() {
        JSONObject json = new JSONObject();
        try {
            json.put("photoTime",photoTime);
            // org.json drops a key whose value is null, so an unset make reads back on the other
            // side as an empty string, not null.
            json.put("make",make);
            json.put("model",model);
            json.put("width",width);
            json.put("height",height);
            json.put("size",size);
            json.put("detectedFileTypeName",detectedFileTypeName);
            json.put("focalLength",focalLength);
            json.put("shutterSpeedValue",shutterSpeedValue);
            json.put("fNumber",fNumber);
            json.put("isoSpeedRatings",isoSpeedRatings);
            json.put("location",location);
        } catch (JSONException e) {
            e.printStackTrace();
            // A null here puts a null extra into the parcel, which fromResult then skips.
            return null;
        }
        return json.toString();
    }

    /**
     * Sets type to 3, the case that LPCSResult.getResult routes back to fromResult here.
     */
    public LPCSPhotoDetail() {
        // photo detail result type
        this.type = 3;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }

    public long getPhotoTime() {
        return photoTime;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getMake() {
        return make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setDetectedFileTypeName(String detectedFileTypeName) {
        this.detectedFileTypeName = detectedFileTypeName;
    }

    public String getDetectedFileTypeName() {
        return detectedFileTypeName;
    }

    public void setFocalLength(String focalLength) {
        this.focalLength = focalLength;
    }

    public String getFocalLength() {
        return focalLength;
    }

    public void setShutterSpeedValue(String shutterSpeedValue) {
        this.shutterSpeedValue = shutterSpeedValue;
    }

    public String getShutterSpeedValue() {
        return shutterSpeedValue;
    }

    public void setFNumber(String fNumber) {
        this.fNumber = fNumber;
    }

    public String getFNumber() {
        return fNumber;
    }

    public void setIsoSpeedRatings(String isoSpeedRatings) {
        this.isoSpeedRatings = isoSpeedRatings;
    }

    public String getIsoSpeedRatings() {
        return isoSpeedRatings;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
