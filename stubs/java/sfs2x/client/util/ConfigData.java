// Stand-in for sfs2x.client.util.ConfigData of the SmartFox 2X client API (not served by any Maven
// registry). The stand-in client uses only host and port: the zone travels in the LoginRequest and
// there is no BlueBox (HTTP) fallback, so those setters keep nothing.
package sfs2x.client.util;

public class ConfigData {
    private String mHost;
    private int mPort;

    public String getHost() {
        return mHost;
    }

    public void setHost(String pHost) {
        mHost = pHost;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int pPort) {
        mPort = pPort;
    }

    public void setZone(String pZone) {
    }

    public void setUseBBox(boolean pUseBBox) {
    }

    public void setBboxHost(String pHost) {
    }

    public void setBboxPort(int pPort) {
    }
}
