/* Stand-in for the application model's header menu bar. */
package fr.belmerix.gind.application.model;

import java.util.ArrayList;
import java.util.List;

public class GJaxbHeaderMenuBar {

    protected List<GJaxbMenuType> headerMenu;

    public List<GJaxbMenuType> getHeaderMenu() {
        if (headerMenu == null) {
            headerMenu = new ArrayList<GJaxbMenuType>();
        }
        return headerMenu;
    }
}
