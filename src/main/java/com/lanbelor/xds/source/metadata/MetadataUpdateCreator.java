package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import org.w3c.dom.Document;

/**
 * Builds metadata update requests (ITI-57).
 */
public class MetadataUpdateCreator {

  public Document createDeprecateDocuments(String[] entryUUIDs, SubmissionSetMetadata ssm) {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}
