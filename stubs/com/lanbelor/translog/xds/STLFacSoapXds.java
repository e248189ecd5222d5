/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.xds;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLSoap;

/** Creates XDS SOAP transaction logs with fixed settings. */
public class STLFacSoapXds {

  private final STLType type;
  private final STLDevice device;
  private final STLActor actor;
  private final STLAction action;
  private final STLActorInstance actorInstance;
  private final Object threadPolicy;

  public STLFacSoapXds(STLType type, STLDevice device, STLActor actor, STLAction action,
      STLActorInstance actorInstance, Object threadPolicy) {
    this.type = type;
    this.device = device;
    this.actor = actor;
    this.action = action;
    this.actorInstance = actorInstance;
    this.threadPolicy = threadPolicy;
  }

  /** A new log (with a new context id) using these settings. */
  public STL instantiate() {
    STLSoap stl = new STLSoap(type, device, actor, action, actorInstance);
    stl.setCurrentThreadPolicy(threadPolicy);
    return stl;
  }
}
