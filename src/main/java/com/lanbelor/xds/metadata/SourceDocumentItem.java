package com.lanbelor.xds.metadata;

/**
 * A document to submit: its content together with its metadata (see SourceDocument).
 */
public interface SourceDocumentItem {
}
