/*
 * Carries the submission set metadata ResultParser reads from one RegistryPackage, starting from
 * that package's id.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;

/**
 * The metadata of a submission set as read from a message.
 */
public class SubmissionSetItem extends SubmissionSetMetadata {

	/**
	 * @param entryUUID the entryUUID (RegistryPackage/@id)
	 */
	public SubmissionSetItem(String entryUUID) {
		setUUID(entryUUID);
	}
}
