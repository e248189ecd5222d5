/* Stand-in for the host framework's configured exception (com.lanbelor.susi), e.g.
 * <object class="com.lanbelor.susi.core.exception.SusiExceptionCOB" code="XDSRegistryError" level="ERROR" text="..."/>;
 * written from the callers. */
package com.lanbelor.susi.core.exception;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * An error info defined in the configuration: a known code (see SExceptionInfoBase.exceptionInfoForCode) is used as
 * it is, a new one is created from the attributes code, text and level (default ERROR).
 */
public class SusiExceptionCOB extends CodeObject {

  private SExceptionInfoBase info;

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    getInfo();
  }

  public synchronized SExceptionInfoBase getInfo() {
    if (info == null) {
      String code = getAttrVal("code");
      info = SExceptionInfoBase.exceptionInfoForCode(code);
      if (info == null)
        info = new SExceptionInfoBase(STLLevel.valueOf(getAttrVal("level", "ERROR")), code, getAttrVal("text", code));
    }
    return info;
  }
}
