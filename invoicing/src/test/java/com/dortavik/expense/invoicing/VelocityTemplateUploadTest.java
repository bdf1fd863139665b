/*
 * Uploads two versions of a Velocity template under one code and binds it through the service,
 * checking that the version 2 text is used once it is uploaded. upload expects appErrorCode 200 in
 * the reply, and bind fills $noteNumber with CN-42.
 */
package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertEquals;

import com.dortavik.expense.invoicing.service.VelocityTemplateService;

import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

public class VelocityTemplateUploadTest extends InvoicingTestBase {

  @Autowired
  private VelocityTemplateService velocityTemplateService;

  @Test
  public void higherUploadedVersionIsTheOneBound() {
    // A fresh code keeps versions from other runs out of the test.
    String code = newCode("Template") + ".vm";
    upload(code, 1, "<p>Note $noteNumber</p>");
    assertEquals("<p>Note CN-42</p>", bind(code));
    upload(code, 2, "<p>Note $noteNumber, revised</p>");
    assertEquals("<p>Note CN-42, revised</p>", bind(code));
  }

  private String bind(String code) {
    return velocityTemplateService.bindTemplateData(code,
        Collections.<String, Object>singletonMap("noteNumber", "CN-42"));
  }

  private void upload(String code, int version, String template) {
    assertEquals(200, call(HttpMethod.POST, "/support/estimate/velocity/upload",
        json("{'code':'%s','version':%d,'template':'%s'}", code, version, template))
        .path("appErrorCode").asInt());
  }
}
