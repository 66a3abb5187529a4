// Stand-in for PhotoEditorSDK's OnPhotoEditorSDKListener (com.ahmedadeltito.photoeditorsdk; not served by any
// registry): what the editor reports while views are added, moved, tapped and removed.
package com.ahmedadeltito.photoeditorsdk;

public interface OnPhotoEditorSDKListener {

    /** A text view was tapped: it is taken off the photo and its text and colour handed back for editing. */
    void onEditTextChangeListener(String text, int colorCode);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
