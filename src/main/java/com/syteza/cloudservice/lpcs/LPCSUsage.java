/*
 * Typed result for storage usage that packs the used and total sizes into extra as two numbers
 * joined by &, for example 500&1000.
 */
package com.syteza.cloudservice.lpcs;

import com.syteza.gallery.cloud.JavaTypeUtils;

public class LPCSUsage extends LPCSResult {
    private long usedSize;
    private long totalSize;

    @Override
    protected String generateExtra() {
        return usedSize+"&"+totalSize;
    }

    static LPCSUsage fromResult(LPCSResult super_) {
        LPCSUsage result = new LPCSUsage();
        result.setSuccess(super_.isSuccess());
        result.setErrCode(super_.getErrCode());
        result.setErrMsg(super_.getErrMsg());
        result.setCache(super_.isCache());
        if(super_.extra!=null){
            // String.split drops trailing empty parts, so 500& yields one part; only exactly two
            // parts set the sizes, otherwise both stay 0.
            String [] e = super_.extra.split("&");
            if(e.length==2){
                result.usedSize= JavaTypeUtils.convertLong(e[0],0L);
                result.totalSize=JavaTypeUtils.convertLong(e[1],0L);
            }
        }
        return result;
    }

    public LPCSUsage(){
        super();
        // usage result type
        type = 1;
    }

    public void setUsedSize(long usedSize) {
        this.usedSize = usedSize;
    }

    public long getUsedSize() {
        return usedSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * When both sizes are 0, as after a failed parse, this returns true, because 0 >= 0.
     */
    public boolean isOutOfSpace(){
        return this.usedSize>=totalSize ;
    }
}
