package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a cloud media fetch. Its payload, the number of cloud photos and videos, travels as
 * JSON in extra.
 */
public class LPCSMediaStore extends LPCSResult {

    long count;

    public void setCount(long count) {
        this.count = count;
    }

    static LPCSMediaStore fromResult(LPCSResult super_) {
        return fill(new LPCSMediaStore(), super_);
    }

    /**
     * Copies the status fields into result, then parses extra. A null or malformed extra leaves
     * count at 0.
     */
    static <T extends LPCSMediaStore> T fill(T result, LPCSResult super_) {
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
     * The value 2 is what makes LPCSResult.getResult pick this class.
     */
    public LPCSMediaStore() {
        super();
        // media store result type
        type = 2;
    }
}
