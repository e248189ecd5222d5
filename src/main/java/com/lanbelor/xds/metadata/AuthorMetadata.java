/*
 * Holds one author's values as given. The constructor sets institution, person and
 * telecommunication; role and specialty stay null until their setters are called. The getters
 * return the same lists, not copies.
 */
package com.lanbelor.xds.metadata;

import java.util.List;

/**
 * One author of a document or submission set (the slots of an author Classification). Values are
 * in their HL7 v2 forms (XCN person, XON institution, XTN telecommunication); lists may be null
 * when not given.
 */
public class AuthorMetadata {

	private List<String> authorInstitution;
	private String authorPerson;
	private List<String> authorTelecommunication;
	/**
	 * Null means not given; DocumentMetadata.dump then writes no authorRole keys for this author.
	 */
	private List<String> authorRole = null;
	private List<String> authorSpeciality = null;

	/**
	 * @param institutions the authorInstitution values (XON)
	 * @param person the authorPerson value (XCN)
	 * @param telecommunication the authorTelecommunication values (XTN)
	 */
	public AuthorMetadata(List<String> institutions, String person, List<String> telecommunication) {
		// The lists are stored, not copied, so later changes to them show here.
		this.authorInstitution = institutions;
		this.authorPerson = person;
		this.authorTelecommunication = telecommunication;
	}

	public List<String> getAuthorInstitution() {
		return authorInstitution;
	}

	public String getAuthorPerson() {
		return authorPerson;
	}

	public List<String> getAuthorTelecommunication() {
		return authorTelecommunication;
	}

	public List<String> getAuthorRole() {
		return authorRole;
	}

	public void setAuthorRole(List<String> authorRole) {
		this.authorRole = authorRole;
	}

	/** The authorSpecialty values. */
	public List<String> getAuthorSpeciality() {
		return authorSpeciality;
	}

	/** Sets the authorSpecialty values. */
	public void setAuthorSpeciality(List<String> authorSpeciality) {
		this.authorSpeciality = authorSpeciality;
	}

	@Override
	public String toString() {
		// Null values print as "null", so the log shows which values are missing.
		return "person=" + authorPerson + " institution=" + authorInstitution + " role=" + authorRole
				+ " specialty=" + authorSpeciality + " telecommunication=" + authorTelecommunication;
	}
}
