/*
 * A plain holder of the project id, the export name and the options, with getters and setters.
 * Each field stays null until it is set, and nothing here checks or defaults them, so a caller has
 * to deal with missing values.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

/**
 * Which project (knowledge space) to export, under which name, and with which options.
 */
public class ExportProjectRequest {

    private String projectId = null;

    private String projectName = null;

    private ExportProjectOptions options = null;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public ExportProjectOptions getOptions() {
        return options;
    }

    public void setOptions(ExportProjectOptions options) {
        this.options = options;
    }
}
