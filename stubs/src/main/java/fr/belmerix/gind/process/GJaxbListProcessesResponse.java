/* Stand-in for the workflow engine's process listing. */
package fr.belmerix.gind.process;

public class GJaxbListProcessesResponse {
}
