package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a cloud album fetch. Its payload, the number of cloud albums, travels as JSON in
 * extra.
 */
public class LPCSCloudAlbums extends LPCSResult {

    long count;

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Copies the status fields, then parses extra. A null or malformed extra leaves count at 0.
     */
    static LPCSCloudAlbums fromResult(LPCSResult super_) {
        LPCSCloudAlbums result = new LPCSCloudAlbums();
        result.setSuccess(super_.isSuccess());
        result.setErrCode(super_.getErrCode());
        result.setErrMsg(super_.getErrMsg());
        result.setCache(super_.isCache());
        if (super_.extra != null) {
            try {
                result.count = new JSONObject(super_.extra).optLong("count");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected String generateExtra() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("count", this.count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * The value 5 is what makes LPCSResult.getResult pick this class.
     */
    public LPCSCloudAlbums() {
        super();
        // cloud albums result type
        type = 5;
    }
}
