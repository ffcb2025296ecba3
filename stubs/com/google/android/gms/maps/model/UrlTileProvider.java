// Stand-in for Google Play services maps UrlTileProvider: names the URL of each tile of a given size.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
