/* Stand-in for a social network post: a plain JAXB-style bean. */
package fr.belmerix.gind.tweet;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "tweet")
public class GJaxbTweetObject {

    protected String idStr;

    protected String createdAt;

    protected String text;

    protected User user;

    protected Coordinates coordinates;

    protected ExtendedEntities extendedEntities;

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public ExtendedEntities getExtendedEntities() {
        return extendedEntities;
    }

    public void setExtendedEntities(ExtendedEntities extendedEntities) {
        this.extendedEntities = extendedEntities;
    }

    public static class User {

        protected String idStr;

        protected String name;

        public String getIdStr() {
            return idStr;
        }

        public void setIdStr(String idStr) {
            this.idStr = idStr;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Coordinates {

        protected List<String> coordinates;

        public List<String> getCoordinates() {
            if (coordinates == null) {
                coordinates = new ArrayList<String>();
            }
            return coordinates;
        }
    }

    public static class ExtendedEntities {

        protected List<GJaxbMediaObject> media;

        public List<GJaxbMediaObject> getMedia() {
            if (media == null) {
                media = new ArrayList<GJaxbMediaObject>();
            }
            return media;
        }
    }
}
