/* Stand-in for the system governance service interface: users, collaborations and knowledge spaces. */
package fr.belmerix.gind.gov.system_gov;

public interface SystemGov {

    void addUser(GJaxbAddUser parameters);

    GJaxbUpdateUserResponse updateUser(GJaxbUpdateUser parameters);

    GJaxbRemoveUserResponse removeUser(GJaxbRemoveUser parameters);

    GJaxbGetUserResponse getUser(GJaxbGetUser parameters);

    GJaxbGetAllUsersResponse getAllUsers(GJaxbGetAllUsers parameters);

    GJaxbGetAdministratorsResponse getAdministrators(GJaxbGetAdministrators parameters);

    GJaxbFindUserByEmailResponse findUserByEmail(GJaxbFindUserByEmail parameters);

    GJaxbFindUserByLoginAndPasswordResponse findUserByLoginAndPassword(GJaxbFindUserByLoginAndPassword parameters);

    GJaxbAddCollaborationResponse addCollaboration(GJaxbAddCollaboration parameters);

    GJaxbRemoveCollaborationResponse removeCollaboration(GJaxbRemoveCollaboration parameters);

    GJaxbGetCollaborationResponse getCollaboration(GJaxbGetCollaboration parameters);

    GJaxbGetAllCollaborationsResponse getAllCollaborations(GJaxbGetAllCollaborations parameters);

    GJaxbFindCollaborationsByNameResponse findCollaborationsByName(GJaxbFindCollaborationsByName parameters);

    GJaxbFindCollaborationsOfUserResponse findCollaborationsOfUser(GJaxbFindCollaborationsOfUser parameters);

    GJaxbConnectUserToCollaborationResponse connectUserToCollaboration(GJaxbConnectUserToCollaboration parameters);

    GJaxbExportCollaborationResponse exportCollaboration(GJaxbExportCollaboration parameters);

    GJaxbGetUsersInCollaborationResponse getUsersInCollaboration(GJaxbGetUsersInCollaboration parameters);

    GJaxbAddKnowledgeSpaceResponse addKnowledgeSpace(GJaxbAddKnowledgeSpace parameters);

    void attachKnowledgeSpaceToCollaboration(GJaxbAttachKnowledgeSpaceToCollaboration parameters);

    GJaxbGetKnowledgeSpaceResponse getKnowledgeSpace(GJaxbGetKnowledgeSpace parameters);

    GJaxbGetKnowledgeSpaceByNameInCollaborationResponse getKnowledgeSpaceByNameInCollaboration(GJaxbGetKnowledgeSpaceByNameInCollaboration parameters);

    GJaxbGetKnowledgeSpacesInCollaborationResponse getKnowledgeSpacesInCollaboration(GJaxbGetKnowledgeSpacesInCollaboration parameters);

    GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse findKnowledgeSpacesByUserAndCollaboration(GJaxbFindKnowledgeSpacesByUserAndCollaboration parameters);

    void updateKnowledgeSpace(GJaxbUpdateKnowledgeSpace parameters);

    void removeKnowledgeSpace(GJaxbRemoveKnowledgeSpace parameters);
}
