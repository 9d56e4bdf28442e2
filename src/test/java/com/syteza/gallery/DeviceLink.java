package com.syteza.gallery;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.syteza.host.LinkService;
import com.syteza.host.PatGestureService;
import com.syteza.sdk.lenovoone.manager.LenovoOneManager;
import com.syteza.sdk.service.file.ZuiTransferService;
import com.syteza.sdk.service.patpat.ZuiPatpatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's link: its feature flag (Feature, for @Config(shadows = ...)) and its link and pat-gesture services,
 * mapped for bindService. The SDK decides the feature once and keeps its bindings in static state, which lasts as long
 * as the Robolectric sandbox (class loader); the services here are static too, so every test of a sandbox talks to the
 * ones the SDK is bound to. The feature shadow alone does not make a new sandbox: see LinkOnTest.
 */
public final class DeviceLink {
    private static LinkService sLink;
    private static PatGestureService sPat;

    public final LinkService link;
    public final PatGestureService pat;

    private DeviceLink() {
        link = sLink;
        pat = sPat;
    }

    /**
     * The device's services are up, with a PC of this name connected (null: none). They came up after the app's
     * start, so the SDK binds them on its next lookup, done here as the first user action would.
     */
    public static DeviceLink up(String pcName) {
        Application app = RuntimeEnvironment.getApplication();
        if (sLink == null) {
            sLink = Robolectric.setupService(LinkService.class);
            sPat = Robolectric.setupService(PatGestureService.class);
        }
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(LinkService.COMPONENT);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(PatGestureService.COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(LinkService.COMPONENT), LinkService.COMPONENT, sLink.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(PatGestureService.COMPONENT), PatGestureService.COMPONENT,
                sPat.onBind(null));
        sLink.connectPc(pcName);
        LenovoOneManager.instance().service(ZuiTransferService.class);
        LenovoOneManager.instance().service(ZuiPatpatService.class);
        shadowOf(Looper.getMainLooper()).idle();
        return new DeviceLink();
    }

    /**
     * A device whose framework sets android:bool/config_zuifiletransfer_enabled to true.
     */
    @Implements(Resources.class)
    public static class Feature extends ShadowResources {
        private static final int ID = 0x011fffff;
        @RealObject
        private Resources mReal;

        protected boolean on() {
            return true;
        }

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            if (on() && "config_zuifiletransfer_enabled".equals(name) && "bool".equals(defType)
                    && "android".equals(defPackage)) {
                return ID;
            }
            return reflector(ResourcesReflector.class, mReal).getIdentifier(name, defType, defPackage);
        }

        @Implementation
        protected String getString(int id) {
            if (id == ID) return "true";
            return reflector(ResourcesReflector.class, mReal).getString(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);

        @Direct
        String getString(int id);
    }
}
