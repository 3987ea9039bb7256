package fr.belmerix.gind.generic.application.resources;

import fr.belmerix.gind.application.model.GJaxbHeaderMenuBar;
import fr.belmerix.gind.application.model.GJaxbMenuType;

/*
 * Tools to manipulate menu elements
 */

public class MenuBarUtil {

	/*
	 * Return the requested menu, or null if no menu has this title
	 */
	public static GJaxbMenuType findMenu(GJaxbHeaderMenuBar menubar, String name) {
		// Titles are compared exactly; the first match wins and a null title throws.
		for (GJaxbMenuType menu : menubar.getHeaderMenu()) {
			if (menu.getTitle().equals(name)) {
				return menu;
			}
		}
		return null;
	}
}
