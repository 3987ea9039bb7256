/* Stand-in for the storage service interface: collections of JSON documents. */
package fr.belmerix.gind.storage;

public interface Storage {

    GJaxbQueryResponse query(GJaxbQuery request) throws Exception;

    GJaxbPutResponse put(GJaxbPut request) throws Exception;

    void update(GJaxbUpdate request) throws Exception;

    void remove(GJaxbRemove request) throws Exception;
}
