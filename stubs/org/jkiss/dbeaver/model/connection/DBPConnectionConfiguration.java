/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.connection;

public class DBPConnectionConfiguration {

    private final String url;
    private final String userName;

    public DBPConnectionConfiguration(String url, String userName) {
        this.url = url;
        this.userName = userName;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }
}
