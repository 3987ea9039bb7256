/* Stand-in for the workflow engine's asynchronous run callback answer: a plain JAXB-style bean. */
package fr.belmerix.gind.process.instance;

public class GJaxbSendASyncResponseResponse {
}
