/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

/** A stand-alone transaction log (not bound to a SOAP transaction). Note the argument order. */
public class SLog extends STL {

  public SLog(STLType type, STLDevice device, STLActor actor, STLActorInstance actorInstance, STLAction action) {
    super(type, device, actor, action, actorInstance);
  }
}
