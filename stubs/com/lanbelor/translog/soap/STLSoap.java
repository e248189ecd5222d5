/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

/** The transaction log of a SOAP transaction. */
public class STLSoap extends STL implements com.lanbelor.generalpurpose.stl.STLGenUtils {

  public STLSoap() {
    super();
  }

  public STLSoap(STLType type, STLDevice device, STLActor actor, STLAction action, STLActorInstance actorInstance) {
    super(type, device, actor, action, actorInstance);
  }
}
