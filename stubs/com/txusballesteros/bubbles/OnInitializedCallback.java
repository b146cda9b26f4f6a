// Stand-in for the bubbles library's callback type, which no registry serves; the project's own
// CustomBubblesManager calls it once its trash window is on screen.
package com.txusballesteros.bubbles;

public interface OnInitializedCallback {
    void onInitialized();
}
