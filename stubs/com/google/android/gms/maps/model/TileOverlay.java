// Stand-in for Google Play services maps TileOverlay: a tile layer kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final UrlTileProvider tileProvider;
    private boolean visible = true;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
    }

    /** The provider that names the tile URLs; nothing is downloaded here. */
    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
