/* Stand-in for an actuality referenced by an instant of a game scenario (its picture). */
package fr.belmerix.gind.game_master.data;

public class GJaxbPlannedReferencedActuality {

    protected String picture;

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

}
