/* Stand-in for the host framework's DICOM endpoint configuration (com.lanbelor.susi); the retrieve handlers of
 * this issue pass it as null. */
package com.lanbelor.susi.core.resource.dcm;

import com.lanbelor.codesystem.access.CodeItem;

public class DcmEndpointImpl extends CodeItem {
}
