package app.config;

import org.json.JSONException;

/**
 * Stores the selected server and network and answers what the tunnel needs.
 */
public interface ConfigSelector {

    void selectServer(int position, String serversJson) throws JSONException;

    void selectNetwork(int position, String networksJson) throws JSONException;

    String getServerHost();

    String getServerPort();

    String getProxyHost();

    String getProxyPort();

    String getPayload();

    String getUsername();

    String getPassword();
}
