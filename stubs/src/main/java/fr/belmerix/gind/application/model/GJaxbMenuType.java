/* Stand-in for the application model's menu. */
package fr.belmerix.gind.application.model;

public class GJaxbMenuType {

    protected String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
