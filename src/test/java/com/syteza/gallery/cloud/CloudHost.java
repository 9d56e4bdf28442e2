package com.syteza.gallery.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syteza.cloudservice.album.CloudAlbumProvider;
import com.syteza.cloudservice.album.CloudAlbumService;
import com.syteza.cloudservice.album.CloudAlbumStore;
import com.syteza.cloudservice.lpcs.ILPCSManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's cloud service app, as the host would have it: the package installed, its
 * CloudAlbumService bindable under its component and its album provider registered. Call before
 * the app binds the service.
 */
public final class CloudHost {
    public static final String PACKAGE = "com.lenovo.leos.cloud.sync";

    private CloudHost() {
    }

    /** Installs the service, signed in or out; returns its binder as a client sees it. */
    public static ILPCSManager install(boolean signedIn) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACKAGE;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
        CloudAlbumStore store = CloudAlbumStore.get(app);
        store.setSignedIn(signedIn);
        CloudAlbumService service = Robolectric.setupService(CloudAlbumService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, "com.syteza.cloudservice.album.CloudAlbumService"),
                service.onBind(new Intent()));
        // The app picks the provider's authority once, when CloudManager is first loaded.
        Robolectric.setupContentProvider(CloudAlbumProvider.class,
                CloudManager.DEFAULT_CLOUD_ALBUM_URI.getAuthority());
        return ILPCSManager.Stub.asInterface(service.onBind(new Intent()));
    }

    public static CloudAlbumStore store() {
        return CloudAlbumStore.get(RuntimeEnvironment.getApplication());
    }

    /** The device is on Wi-Fi (Robolectric's default network is mobile). */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
