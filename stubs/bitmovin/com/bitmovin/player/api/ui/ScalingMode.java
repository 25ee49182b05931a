// Stand-in for Bitmovin's ScalingMode: how video fits the view.
package com.bitmovin.player.api.ui;

public enum ScalingMode {
    Fit,
    Stretch,
    Zoom
}
