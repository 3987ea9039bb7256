/* Stand-in for the human task service todo list request: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

public class GJaxbGetTodoList {
}
