/* Stand-in for the host framework's PIX V3 query answer (com.lanbelor.susi.hl7); written from the callers. */
package com.lanbelor.susi.hl7.client;

public class PixQueryRsp {
}
