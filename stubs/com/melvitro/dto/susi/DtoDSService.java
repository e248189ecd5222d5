/* Stand-in for the maker's datasource configuration (com.melvitro.dto); written from the callers. */
package com.melvitro.dto.susi;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * A JDBC datasource from the configuration:
 * {@code <object key="EncounterDatasource" class="com.melvitro.dto.susi.DtoDSService" url="jdbc:postgresql://.." user=".." password=".."/>}.
 */
public class DtoDSService extends CodeObject {

  public String url() {
    return getAttrVal("url");
  }

  public String user() {
    return getAttrVal("user");
  }

  public String password() {
    return getAttrVal("password", "");
  }
}
