/*
 * Builds, once at construction, the full server address of the data file into the public url
 * field.
 */
package app.file;

public class FileUrlBuilder {
    public String url;



    public FileUrlBuilder() {
        url = buildUrl("file.php");
    }

    private String buildUrl(String fileName) {
        String serverUrl;
        serverUrl = "https://server.example/File/Data/";
        return serverUrl + fileName;
    }
}
