// Stand-in for the Meishe video SDK's asset package manager (not available here).
// A package's id is its file name without the extension; the licence file is not checked here.
package com.meicam.sdk;

import java.util.HashSet;
import java.util.Set;

public class NvsAssetPackageManager {
    private static final int ERROR_NO_ERROR = 0;
    private static final int ERROR_INVALID_PATH = 1;
    private static final int ERROR_ALREADY_INSTALLED = 2;

    private final Set<String> mInstalled = new HashSet<>();

    public int installAssetPackage(String assetPackageFilePath, String licenseFilePath, int type,
            boolean synchronous, StringBuilder assetPackageId) {
        if (assetPackageFilePath == null || assetPackageFilePath.isEmpty()) {
            return ERROR_INVALID_PATH;
        }
        String name = assetPackageFilePath.substring(assetPackageFilePath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String id = dot > 0 ? name.substring(0, dot) : name;
        if (assetPackageId != null) {
            assetPackageId.setLength(0);
            assetPackageId.append(id);
        }
        return mInstalled.add(id) ? ERROR_NO_ERROR : ERROR_ALREADY_INSTALLED;
    }
}
