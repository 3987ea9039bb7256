/* Stand-in for the report of a deduced solution: its name, its model and its analysis. */
package fr.belmerix.gind.workflow.report;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain nested beans for a report, its analysis, its messages and its simulation output; the two
 * list getters create an empty list on their first call and then return that same live list, so
 * callers add to it directly, as neither list has a setter, while every other field reads as null
 * until it is set.
 */
public class GJaxbDeductionReport {

    protected String solutionName;

    protected GJaxbGenericModel genericModel;

    protected DeductionAnalyticReport deductionAnalyticReport;

    public String getSolutionName() {
        return solutionName;
    }

    public void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }

    public DeductionAnalyticReport getDeductionAnalyticReport() {
        return deductionAnalyticReport;
    }

    public void setDeductionAnalyticReport(DeductionAnalyticReport deductionAnalyticReport) {
        this.deductionAnalyticReport = deductionAnalyticReport;
    }


    public static class DeductionAnalyticReport {

        protected Float pertinenceIndice;

        protected Float expertiseIndice;

        protected List<ReportMessage> reportMessage;

        protected SimulationResults simulationResults;

        public Float getPertinenceIndice() {
            return pertinenceIndice;
        }

        public void setPertinenceIndice(Float pertinenceIndice) {
            this.pertinenceIndice = pertinenceIndice;
        }

        public Float getExpertiseIndice() {
            return expertiseIndice;
        }

        public void setExpertiseIndice(Float expertiseIndice) {
            this.expertiseIndice = expertiseIndice;
        }

        public List<ReportMessage> getReportMessage() {
            if (reportMessage == null) {
                reportMessage = new ArrayList<ReportMessage>();
            }
            return reportMessage;
        }

        public SimulationResults getSimulationResults() {
            return simulationResults;
        }

        public void setSimulationResults(SimulationResults simulationResults) {
            this.simulationResults = simulationResults;
        }

        public static class ReportMessage {

            protected String content;

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }
        }

        public static class SimulationResults {

            protected SimulationOutputByProcess simulationOutputByProcess;

            public SimulationOutputByProcess getSimulationOutputByProcess() {
                return simulationOutputByProcess;
            }

            public void setSimulationOutputByProcess(SimulationOutputByProcess simulationOutputByProcess) {
                this.simulationOutputByProcess = simulationOutputByProcess;
            }

            public static class SimulationOutputByProcess {

                protected List<String> tasksUsed;

                public List<String> getTasksUsed() {
                    if (tasksUsed == null) {
                        tasksUsed = new ArrayList<String>();
                    }
                    return tasksUsed;
                }
            }
        }
    }

}
