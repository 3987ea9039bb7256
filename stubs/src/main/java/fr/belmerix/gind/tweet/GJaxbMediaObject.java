/* Stand-in for a social network post's media: a plain JAXB-style bean. */
package fr.belmerix.gind.tweet;

public class GJaxbMediaObject {

    protected String idStr;

    protected String mediaUrl;

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
}
