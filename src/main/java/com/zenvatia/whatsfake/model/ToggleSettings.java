/*
 * Holds two boolean flags. createDefault gives enabled false and visible true, whereas a plain new
 * instance leaves both false.
 */
package com.zenvatia.whatsfake.model;

public class ToggleSettings {
    public static ToggleSettings createDefault(){
        ToggleSettings toggleSettings = new ToggleSettings();
        toggleSettings.enabled = false;
        toggleSettings.visible = true;
        return toggleSettings;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean enabled, visible;

}
