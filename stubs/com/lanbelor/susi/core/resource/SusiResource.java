/* Stand-in for the host framework's configuration resource (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeItem;

public class SusiResource extends CodeItem {
}
