package com.quavotix.paintingphoto;

/**
 * Called by In_ViewPort when a layer is selected, before its highlight and buttons are shown.
 */
public interface OnLayerSelected {
    void onLayerSelected(Layer layer);
}
