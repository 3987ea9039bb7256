package fr.belmerix.gind.rio.dw.resources.gov.bo;

/**
 * Which project (knowledge space) to export as a semantic archive, and the name of the zip sent back.
 */
public class ExportSemanticRequest {

    /**
     * Both fields are null until set.
     */
    private String projectId = null;

    /**
     * The name given to the zip sent back.
     */
    private String zipName = null;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }
}
