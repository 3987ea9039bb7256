/* Stand-in for the event of a process instance that progressed: its status, its last exchange (a task message in, out or in fault) and its tasks. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTasksOrdering;

public class GJaxbMonitoringProcessInstanceProgressionEvent {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected MonitoringInstanceProgression monitoringInstanceProgression;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public MonitoringInstanceProgression getMonitoringInstanceProgression() {
        return monitoringInstanceProgression;
    }

    public void setMonitoringInstanceProgression(MonitoringInstanceProgression monitoringInstanceProgression) {
        this.monitoringInstanceProgression = monitoringInstanceProgression;
    }


    public static class MonitoringInstanceProgression {

        protected String processInstanceId;

        protected GJaxbProcessStatusType processStatus;

        protected LastExchange lastExchange;

        protected GJaxbTasksOrdering tasksOrdering;

        public String getProcessInstanceId() {
            return processInstanceId;
        }

        public void setProcessInstanceId(String processInstanceId) {
            this.processInstanceId = processInstanceId;
        }

        public GJaxbProcessStatusType getProcessStatus() {
            return processStatus;
        }

        public void setProcessStatus(GJaxbProcessStatusType processStatus) {
            this.processStatus = processStatus;
        }

        public LastExchange getLastExchange() {
            return lastExchange;
        }

        public void setLastExchange(LastExchange lastExchange) {
            this.lastExchange = lastExchange;
        }

        public GJaxbTasksOrdering getTasksOrdering() {
            return tasksOrdering;
        }

        public void setTasksOrdering(GJaxbTasksOrdering tasksOrdering) {
            this.tasksOrdering = tasksOrdering;
        }

        public static class LastExchange {

            protected Exchange exchange;

            public Exchange getExchange() {
                return exchange;
            }

            public void setExchange(Exchange exchange) {
                this.exchange = exchange;
            }

            public static class Exchange {

                protected String taskId;

                protected String collaborationName;

                protected String knowledgeSpaceName;

                protected GJaxbPatternType pattern;

                protected String in;

                protected String out;

                protected String fault;

                public String getTaskId() {
                    return taskId;
                }

                public void setTaskId(String taskId) {
                    this.taskId = taskId;
                }

                public String getCollaborationName() {
                    return collaborationName;
                }

                public void setCollaborationName(String collaborationName) {
                    this.collaborationName = collaborationName;
                }

                public String getKnowledgeSpaceName() {
                    return knowledgeSpaceName;
                }

                public void setKnowledgeSpaceName(String knowledgeSpaceName) {
                    this.knowledgeSpaceName = knowledgeSpaceName;
                }

                public GJaxbPatternType getPattern() {
                    return pattern;
                }

                public void setPattern(GJaxbPatternType pattern) {
                    this.pattern = pattern;
                }

                public String getIn() {
                    return in;
                }

                public void setIn(String in) {
                    this.in = in;
                }

                public String getOut() {
                    return out;
                }

                public void setOut(String out) {
                    this.out = out;
                }

                public String getFault() {
                    return fault;
                }

                public void setFault(String fault) {
                    this.fault = fault;
                }
            }
        }
    }

}
