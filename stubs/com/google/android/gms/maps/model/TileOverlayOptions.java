// Stand-in for Google Play services maps TileOverlayOptions: which tile provider an overlay draws.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    UrlTileProvider tileProvider;

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
