/*
 * Holds, as shared constants, the error descriptors the notification handlers raise, each with its
 * log level, code and message; the private constructor keeps the class from being instantiated.
 */
package com.lanbelor.xds.handler.notification;

import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * The errors of the notification handlers.
 */
public final class SExceptionInfoXDSNotification {

	public static final SExceptionInfo XDS_UNABLE_TO_FIND_PATIENT = new SExceptionInfoBase(STLLevel.ERROR, "XDSN-1001", "The patient was not found.");

	private SExceptionInfoXDSNotification() {
	}
}
