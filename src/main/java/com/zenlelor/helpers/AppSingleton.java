/*
 * Holds one process-wide object that carries the selected merchant, map point and zoom level, so
 * separate parts of the app can pass these values to each other. The object is created lazily by a
 * nested holder class, whose static field is set the first time getInstance reads it.
 */
package com.zenlelor.helpers;

import com.zenlelor.models.Merchant;
import com.google.android.gms.maps.model.LatLng;

public final class AppSingleton {

    private Merchant selectedMerchant;
    private LatLng selectedPoint;
    /**
     * Stays 0, and the other two fields stay null, until the matching setter is called.
     */
    private int selectedZoom;

    public Merchant getSelectedMerchant() {
        return selectedMerchant;
    }

    public void setSelectedMerchant(Merchant selectedMerchant) {
        this.selectedMerchant = selectedMerchant;
    }

    public int getSelectedZoom() {
        return selectedZoom;
    }

    public void setSelectedZoom(int selectedZoom) {
        this.selectedZoom = selectedZoom;
    }

    public LatLng getSelectedPoint() {
        return selectedPoint;
    }

    public void setSelectedPoint(LatLng selectedPoint) {
        this.selectedPoint = selectedPoint;
    }

    private AppSingleton() throws IllegalStateException {
        // During the one legitimate construction the holder field is still null, so only a second
        // construction, such as through reflection, reaches the throw.
        if (AppSingletonLoader.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static AppSingleton getInstance() {
        return AppSingletonLoader.INSTANCE;
    }

    private static class AppSingletonLoader {
        private static final AppSingleton INSTANCE = new AppSingleton();
    }
}
