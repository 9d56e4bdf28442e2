/*
 * Typed result for trash bin totals: an item count, a total size, an integer outdate and an
 * address string. Like the other typed results, it stores these as one JSON object in the base
 * extra string, written by generateExtra and read back by fromResult once getResult sees type 4.
 */
package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

public class LPCSTrashBin extends LPCSResult {

    long count ;
    long size ;
    int outdate ;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getOutdate() {
        return outdate;
    }

    public void setOutdate(int outdate) {
        this.outdate = outdate;
    }


    public String getContentProviderAddress() {
        return contentProviderAddress;
    }

    public void setContentProviderAddress(String contentProviderAddress) {
        this.contentProviderAddress = contentProviderAddress;
    }

    /**
     * Stored and read under the JSON key uri, not under its own name.
     */
    String contentProviderAddress ;

    /**
     * Package-private, so callers outside the package convert through LPCSResult.getResult; on
     * invalid JSON, the trace is printed and the numbers stay 0.
     */
    static LPCSTrashBin fromResult(LPCSResult super_) {
        LPCSTrashBin result = new LPCSTrashBin();
        result.setSuccess(super_.isSuccess());
        result.setErrCode(super_.getErrCode());
        result.setErrMsg(super_.getErrMsg());
        result.setCache(super_.isCache());
        if(super_.extra!=null){
            JSONObject json = null;
            try {
                json = new JSONObject(super_.extra);
                result.count=json.optLong("count");
                result.size=json.optLong("size");
                result.outdate=json.optInt("outdate");
                result.contentProviderAddress=json.optString("uri");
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
            obj.put("count",this.count);
            obj.put("size",this.size);
            obj.put("outdate",this.outdate);
            obj.put("uri",this.contentProviderAddress);
        } catch (JSONException e) {
            // A failure here still returns the JSON built so far, not null.
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Type 4 is the trash bin case in getResult.
     */
    public LPCSTrashBin() {
        super();
        // trash bin result type
        type  = 4;
    }
}
