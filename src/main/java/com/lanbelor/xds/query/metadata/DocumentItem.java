package com.lanbelor.xds.query.metadata;

/**
 * The metadata of a document entry, as a query returns it.
 */
public class DocumentItem {

  public DocumentItem(String entryUUID) {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public void setUniqueID(String uniqueID) {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public void setRepositoryUniqueID(String repositoryUniqueID) {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }

  public void setHomeCommunityID(String homeCommunityID) {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
