/* Stand-in for the process generator description: a plain JAXB-style bean. */
package fr.belmerix.gind.processgeneratorinstance;

import java.util.List;

public class GJaxbProcessGeneratorInstance {

    protected String name;

    protected String clazz;

    protected String description;

    protected String ngFunction;

    protected String ngFunctionParams;

    protected List<String> favoriteDomains;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNgFunction() {
        return ngFunction;
    }

    public void setNgFunction(String ngFunction) {
        this.ngFunction = ngFunction;
    }

    public String getNgFunctionParams() {
        return ngFunctionParams;
    }

    public void setNgFunctionParams(String ngFunctionParams) {
        this.ngFunctionParams = ngFunctionParams;
    }

    public List<String> getFavoriteDomains() {
        return favoriteDomains;
    }

    public void setFavoriteDomains(List<String> favoriteDomains) {
        this.favoriteDomains = favoriteDomains;
    }
}
