/* Stand-in for the AI chatbot service interface: its 25 operations. */
package fr.belmerix.gind.gov.ai_chatbot;

public interface AiChatbot {

    GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage;

    GJaxbQueryOnPicturesResponse queryOnPictures(GJaxbQueryOnPictures parameters) throws FaultMessage;

    GJaxbSimilarityLevelResponse similarityLevel(GJaxbSimilarityLevel parameters) throws FaultMessage;

    GJaxbInventRolesResponse inventRoles(GJaxbInventRoles parameters) throws FaultMessage;

    GJaxbInventActualitiesResponse inventActualities(GJaxbInventActualities parameters) throws FaultMessage;

    GJaxbInventPersonsResponse inventPersons(GJaxbInventPersons parameters) throws FaultMessage;

    GJaxbInventTerritoriesResponse inventTerritories(GJaxbInventTerritories parameters) throws FaultMessage;

    GJaxbInventGroupsResponse inventGroups(GJaxbInventGroups parameters) throws FaultMessage;

    GJaxbInventPotentialitiesResponse inventPotentialities(GJaxbInventPotentialities parameters) throws FaultMessage;

    GJaxbInventPotentialResponse inventPotential(GJaxbInventPotential parameters) throws FaultMessage;

    GJaxbInventFunctionsResponse inventFunctions(GJaxbInventFunctions parameters) throws FaultMessage;

    GJaxbInventSensorsResponse inventSensors(GJaxbInventSensors parameters) throws FaultMessage;

    GJaxbInventActualitiesFromPicturesResponse inventActualitiesFromPictures(GJaxbInventActualitiesFromPictures parameters) throws FaultMessage;

    GJaxbInventPositionFromTerritoryResponse inventPositionFromTerritory(GJaxbInventPositionFromTerritory parameters) throws FaultMessage;

    GJaxbInventTweetsResponse inventTweets(GJaxbInventTweets parameters) throws FaultMessage;

    GJaxbInventPicturesResponse inventPictures(GJaxbInventPictures parameters) throws FaultMessage;

    GJaxbInventIotsResponse inventIots(GJaxbInventIots parameters) throws FaultMessage;

    GJaxbInventRolesFromObjectivesResponse inventRolesFromObjectives(GJaxbInventRolesFromObjectives parameters) throws FaultMessage;

    GJaxbInventCodeExplanationResponse inventCodeExplanation(GJaxbInventCodeExplanation parameters) throws FaultMessage;

    GJaxbInventBuildingsResponse inventBuildings(GJaxbInventBuildings parameters) throws FaultMessage;

    GJaxbInventRoadsResponse inventRoads(GJaxbInventRoads parameters) throws FaultMessage;

    GJaxbInventGoodsResponse inventGoods(GJaxbInventGoods parameters) throws FaultMessage;

    GJaxbLoadDocumentsForRAGResponse loadDocumentsForRAG(GJaxbLoadDocumentsForRAG parameters) throws FaultMessage;

    GJaxbExportDocumentsFromRAGResponse exportDocumentsFromRAG(GJaxbExportDocumentsFromRAG parameters) throws FaultMessage;

    GJaxbRestoreRAGFromDirectoryResponse restoreRAGFromDirectory(GJaxbRestoreRAGFromDirectory parameters) throws FaultMessage;
}
