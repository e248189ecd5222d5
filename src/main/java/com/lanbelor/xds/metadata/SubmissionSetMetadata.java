package com.lanbelor.xds.metadata;

/**
 * The metadata of a submission set.
 */
public class SubmissionSetMetadata {

  public SubmissionSetMetadata() {
    throw new UnsupportedOperationException("XDS metadata model and parsers, and the handlers that read, edit or cache metadata");
  }
}
