package com.syteza.cloudservice.lpcs;

/**
 * Result of a cloud album fetch. Its payload is LPCSMediaStore's count, here the number of cloud
 * albums, under its own type.
 */
public class LPCSCloudAlbums extends LPCSMediaStore {

    static LPCSCloudAlbums fromResult(LPCSResult super_) {
        return fill(new LPCSCloudAlbums(), super_);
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
