/*
 * Callback pair for tunnel state changes and for status message text.
 */
package app.config;

public interface StatusListener {

    void onServiceStateChanged();

    void onStatusMessage(String status);
}
