// Part of the outside-services HTTP stand-in (it stands in for the company's outside servers): the status
// and JSON body a route answers.
package com.dortavik.stubs.servers.outside;

import java.util.LinkedHashMap;
import java.util.Map;

public record Reply(int status, Object body) {

  public static Reply ok(Object body) {
    return new Reply(200, body);
  }

  /** 200 with the {"status":"SUCCESS","response":...} envelope of the company services. */
  public static Reply success(Object response) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("status", "SUCCESS");
    body.put("response", response);
    return ok(body);
  }

  /**
   * 200 with the {"response":...} envelope of the finance library's Response, which VMS, vendor
   * contracts, the meta store and Zoom billing answer in; null when nothing matches.
   */
  public static Reply response(Object response) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("response", response);
    return ok(body);
  }

  /** A refusal in the {"status":"FAILURE","errorMessage":...} envelope of the company services. */
  public static Reply failure(int status, String errorMessage) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("status", "FAILURE");
    body.put("errorMessage", errorMessage);
    return new Reply(status, body);
  }
}
