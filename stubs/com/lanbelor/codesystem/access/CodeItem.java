/* Stand-in for the host framework's configuration item (com.lanbelor.codesystem); written from the callers. */
package com.lanbelor.codesystem.access;

public class CodeItem extends CodeObject {
}
