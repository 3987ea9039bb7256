/* Stand-in for the user data that generic-model objects carry aside: kept in memory, never serialised. */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.HashMap;
import java.util.Map;

public abstract class UserDataHolder {

    private transient Map<String, Object> userData;

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    public void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<String, Object>();
        }
        userData.put(key, value);
    }
}
