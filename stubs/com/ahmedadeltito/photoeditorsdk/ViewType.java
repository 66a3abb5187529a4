// Stand-in for PhotoEditorSDK's ViewType (com.ahmedadeltito.photoeditorsdk; not served by any registry):
// the kind of view the editor reports to its listener.
package com.ahmedadeltito.photoeditorsdk;

public enum ViewType {
    BRUSH_DRAWING, EMOJI, IMAGE, TEXT
}
