// Stand-in for the adcrops SDK: holds the request values used to build the query string.
package net.adcrops.sdk.config;

public class AdcConfig {

    private String sad = "0";
    private String suid = "0";

    public void setSad(String sad) {
        this.sad = sad;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public String getSad() {
        return sad;
    }

    public String getSuid() {
        return suid;
    }
}
