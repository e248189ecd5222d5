package com.lanbelor.susi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.susi.GatewayTestSupport.Answer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flow of a handler stack: steps and phases, termination conditions, errors and added callbacks. */
class HandlerStackTest {

  @TempDir
  Path dir;

  @BeforeEach
  void clear() {
    RecordingHandler.RECORD.clear();
  }

  private Answer run(String handlers) throws Exception {
    SusiGateway gw = GatewayTestSupport.start(dir, "<service key=\"s\" path=\"/s\">" + handlers + "</service>");
    try {
      return GatewayTestSupport.postSoap12(gw, "/s", GatewayTestSupport.resource("/soap/stored-query-rq.xml"));
    } finally {
      gw.stop();
    }
  }

  private static String h(String key, String step, String attrs) {
    return "<handler key=\"" + key + "\" step=\"" + step + "\" class=\"com.lanbelor.susi.RecordingHandler\" " + attrs + "/>";
  }

  @Test
  void stepsRunInOrderWithTheirPhase() throws Exception {
    Answer a = run(h("f", "finalize", "") + h("rsp", "response", "") + h("d", "dispatch", "") + h("rq", "request", ""));
    assertEquals(202, a.status);
    assertEquals(List.of("rq:REQUEST:rq", "d:DISPATCH:rq", "rsp:RESPONSE:rsp", "f:FINALIZE:rsp"), RecordingHandler.RECORD);
  }

  @Test
  void finalizeConditionsJumpToFinalizeAndStopDoesNot() throws Exception {
    run(h("a", "request", "result=\"STOP_TRANSACTION_EXCUTE_FINALIZE\"") + h("b", "request", "") + h("f", "finalize", ""));
    assertEquals(List.of("a:REQUEST:rq", "f:FINALIZE:rsp"), RecordingHandler.RECORD);
    RecordingHandler.RECORD.clear();
    run(h("a", "request", "result=\"STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE\"") + h("d", "dispatch", "") + h("f", "finalize", ""));
    assertEquals(List.of("a:REQUEST:rq", "f:FINALIZE:rsp"), RecordingHandler.RECORD);
    RecordingHandler.RECORD.clear();
    run(h("a", "request", "result=\"STOP_TRANSACTION\"") + h("d", "dispatch", "") + h("f", "finalize", ""));
    assertEquals(List.of("a:REQUEST:rq"), RecordingHandler.RECORD);
  }

  @Test
  void exceptionBecomesSoapFaultAfterFinalize() throws Exception {
    Answer a = run(h("t", "request", "throw=\"true\"") + h("d", "dispatch", "") + h("f", "finalize", ""));
    assertEquals(List.of("t:REQUEST:rq", "f:FINALIZE:rsp"), RecordingHandler.RECORD);
    assertEquals(500, a.status);
    assertTrue(a.body.contains("Fault") && a.body.contains("thrown by test") && a.body.contains("service:s/handler:t"), a.body);
  }

  @Test
  void addedCallbackRunsAfterTheHandlersOfItsStep() throws Exception {
    run(h("c", "request", "callback=\"true\" result=\"STOP_TRANSACTION_EXCUTE_FINALIZE\"") + h("f", "finalize", ""));
    assertEquals(List.of("c:REQUEST:rq", "f:FINALIZE:rsp", "callback:FINALIZE"), RecordingHandler.RECORD);
  }
}
