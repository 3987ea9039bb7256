/* Stand-in for the use case catalogue's kinds of resources. */
package fr.belmerix.gind.usecase;

public enum GJaxbResourceType {
    MODEL, DOMAIN, PACKAGE, CEP_RULE, ML_RULE, DISTANCE_TIME_MATRIX, GAME_SCENARIO, DATASET, BACKUP_DATABASE, RAG;
}
