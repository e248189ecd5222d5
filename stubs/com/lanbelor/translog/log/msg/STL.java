/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.msg;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLDate;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLPart;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLSoap;

/**
 * The transaction logger. Every message is written at once as one line
 * {@code [LEVEL] [contextID] [part] message} (part "-" outside of parts) to System.err, if its level is at or above
 * {@link #threshold} (system property {@code susi.log.level}, default INFO).
 */
public class STL {

  /** Most detailed level that is written. */
  public static volatile STLLevel threshold = levelFromProperty(System.getProperty("susi.log.level"));

  private final STLType type;
  private final STLDevice device;
  private final STLActor actor;
  private final STLAction action;
  private final STLActorInstance actorInstance;
  private final STLDate creaDate = new STLDate(System.currentTimeMillis());
  private final Deque<STLPart> parts = new ArrayDeque<>();
  private volatile String contextID = UUID.randomUUID().toString();
  private volatile Object threadPolicy;
  private static volatile InetAddress rspHost;

  public STL() {
    this(STLType.Backend, STLDevice.SpiritHealthServiceBus, STLActor.XDS, STLAction.Action_StartService,
        new STLActorInstance("susi"));
  }

  public STL(STLType type, STLDevice device, STLActor actor, STLAction action, STLActorInstance actorInstance) {
    this.type = type;
    this.device = device;
    this.actor = actor;
    this.action = action;
    this.actorInstance = actorInstance;
  }

  // ---- plain messages

  public void trace(String msg) {
    write(STLLevel.TRACE, msg);
  }

  public void trace(STLContent content) {
    addContent(STLLevel.TRACE, content);
  }

  public void debug(String msg) {
    write(STLLevel.DEBUG, msg);
  }

  public void debug(Object obj) {
    if (isEnabled(STLLevel.DEBUG)) {
      write(STLLevel.DEBUG, render(obj));
    }
  }

  public void debug(STLContent content) {
    addContent(STLLevel.DEBUG, content);
  }

  public void debug(String msg, Throwable t) {
    logThrowable(STLLevel.DEBUG, msg, t);
  }

  public void info(String msg) {
    write(STLLevel.INFO, msg);
  }

  public void info(Object obj) {
    if (isEnabled(STLLevel.INFO)) {
      write(STLLevel.INFO, render(obj));
    }
  }

  public void notice(String msg) {
    write(STLLevel.NOTICE, msg);
  }

  public void notice(Throwable t) {
    logThrowable(STLLevel.NOTICE, null, t);
  }

  public void warn(String msg) {
    write(STLLevel.WARN, msg);
  }

  public void warn(Throwable t) {
    logThrowable(STLLevel.WARN, null, t);
  }

  public void warn(String msg, Throwable t) {
    logThrowable(STLLevel.WARN, msg, t);
  }

  public void error(String msg) {
    write(STLLevel.ERROR, msg);
  }

  /** Any object, e.g. raw message bytes. */
  public void error(Object obj) {
    write(STLLevel.ERROR, render(obj));
  }

  public void error(Throwable t) {
    logThrowable(STLLevel.ERROR, null, t);
  }

  public void error(String msg, Throwable t) {
    logThrowable(STLLevel.ERROR, msg, t);
  }

  public void error(STLContent content) {
    addContent(STLLevel.ERROR, content);
  }

  public void critical(String msg) {
    write(STLLevel.CRITICAL, msg);
  }

  public void alert(String msg) {
    write(STLLevel.ALERT, msg);
  }

  // ---- structured entries

  public void addContent(STLLevel level, STLContent content) {
    if (!isEnabled(level)) {
      return;
    }
    write(level, content == null ? "null" : content.title() + ": " + content.text());
  }

  public void addException(STLLevel level, STLException ex) {
    if (isEnabled(level)) {
      write(level, String.valueOf(ex));
    }
  }

  public void log(STLLevel level, STLException ex) {
    addException(level, ex);
  }

  /** The request as received or sent, logged at debug level. */
  public void addRequestContent(STLContent content) {
    if (isEnabled(STLLevel.DEBUG)) {
      write(STLLevel.DEBUG, "request " + (content == null ? "null" : content.title() + ": " + content.text()));
    }
  }

  /** IDs (e.g. study or document UIDs) by which this transaction can be found in the log. */
  public void addIndexIDs(String ids) {
    write(STLLevel.INFO, "indexIDs: " + ids);
  }

  public void setRspSize(STLResponseSize size) {
    write(STLLevel.INFO, "response size: " + size);
  }

  // ---- parts

  public void startPart(Class<?> clazz, String name) {
    startPart(clazz == null ? "null" : clazz.getSimpleName(), name);
  }

  public void startPart(String group, String name) {
    STLPart part = new STLPart(group + ":" + name);
    synchronized (parts) {
      parts.push(part);
    }
    write(STLLevel.TRACE, "start part");
  }

  /** Closes the innermost open part; does nothing if no part is open. */
  public void stopActPart() {
    STLPart part;
    synchronized (parts) {
      if (parts.isEmpty()) {
        return;
      }
      part = parts.peek();
    }
    write(STLLevel.TRACE, "stop part after " + part.elapsed() + " ms");
    synchronized (parts) {
      parts.remove(part);
    }
  }

  /** The innermost open part; outside of any part one named by the context id. */
  public STLPart getActPart() {
    synchronized (parts) {
      STLPart part = parts.peek();
      return part != null ? part : new STLPart(contextID);
    }
  }

  /** Ident of the innermost open part, or the context id. */
  public Object getActIdent() {
    return getActPart().getIdent();
  }

  // ---- level checks

  public STLShouldLog shouldLog() {
    return new STLShouldLog(threshold);
  }

  public boolean shouldLogDebug() {
    return isEnabled(STLLevel.DEBUG);
  }

  // ---- identity and context

  public STLType getType() {
    return type;
  }

  public STLDevice getDevice() {
    return device;
  }

  public STLActor getActor() {
    return actor;
  }

  public STLAction getAction() {
    return action;
  }

  public STLActorInstance getActorInstance() {
    return actorInstance;
  }

  /** How loggers for worker threads are handled; passed on by the logger factories, may be null. */
  public Object getCurrentThreadPolicy() {
    return threadPolicy;
  }

  public void setCurrentThreadPolicy(Object threadPolicy) {
    this.threadPolicy = threadPolicy;
  }

  public STLDate getCreaDate() {
    return creaDate;
  }

  public String contextID() {
    return contextID;
  }

  public void contextID(String contextID) {
    this.contextID = contextID;
  }

  /** The host that answers (this machine); the loopback address if it cannot be resolved. */
  public InetAddress getRspHost() {
    InetAddress host = rspHost;
    if (host == null) {
      try {
        host = InetAddress.getLocalHost();
      } catch (UnknownHostException e) {
        host = InetAddress.getLoopbackAddress();
      }
      rspHost = host;
    }
    return host;
  }

  /** A logger for a worker thread: same context id, its own part stack, opened with part prefix:name. */
  public STLSoap stlForThread(String prefix, String name) {
    STLSoap stl = new STLSoap(type, device, actor, action, actorInstance);
    stl.contextID(contextID);
    stl.setCurrentThreadPolicy(threadPolicy);
    stl.startPart(prefix, name);
    return stl;
  }

  // ---- commit: lines are written at once, so committing only flushes

  public void commit() {
    out().flush();
  }

  /** Commit for callers that must not fail; commit itself never throws here. */
  public void commitCatched() {
    commit();
  }

  // ---- output

  /** The stream the lines go to. */
  protected PrintStream out() {
    return System.err;
  }

  protected boolean isEnabled(STLLevel level) {
    return (level == null ? STLLevel.ERROR : level).value() <= threshold.value();
  }

  /** Writes one line if the level is enabled; line breaks in the message are escaped. */
  protected void write(STLLevel level, String msg) {
    if (level == null) {
      level = STLLevel.ERROR;
    }
    if (!isEnabled(level)) {
      return;
    }
    STLPart part;
    synchronized (parts) {
      part = parts.peek();
    }
    String text = String.valueOf(msg).replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    out().println("[" + level + "] [" + contextID + "] [" + (part == null ? "-" : part.getIdent()) + "] " + text);
  }

  private void logThrowable(STLLevel level, String msg, Throwable t) {
    if (isEnabled(level)) {
      write(level, new STLException(t, msg).toString());
    }
  }

  private static String render(Object obj) {
    if (obj instanceof byte[]) {
      return new String((byte[]) obj, StandardCharsets.UTF_8);
    }
    if (obj instanceof Object[]) {
      return Arrays.deepToString((Object[]) obj);
    }
    if (obj instanceof Throwable) {
      return new STLException((Throwable) obj, null).toString();
    }
    return String.valueOf(obj);
  }

  private static STLLevel levelFromProperty(String value) {
    if (value != null) {
      try {
        return STLLevel.valueOf(value.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        System.err.println("susi.log.level: unknown level '" + value + "', using INFO");
      }
    }
    return STLLevel.INFO;
  }
}
