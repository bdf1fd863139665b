/*
 * Serves test-only HTTP endpoints that create or delete files and folders under the JVM temporary
 * directory, run the purchase-order PDF handler on a payload, compute a duration epoch id and feed
 * estimate change logs to their service. Every file operation goes through insideTempFolder, which
 * turns the requested path into an absolute, normalized path and rejects it unless it lies under
 * java.io.tmpdir. The PDF endpoint stores its payload in the current UserContext attributes before
 * invoking the handler.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.impl.PurchaseOrderPdfCreationHandler;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogEventService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "/trigger")
@RequestMapping("/trigger")
@Profile("!production")
public class TriggerController {


  @Autowired
  private PurchaseOrderPdfCreationHandler pdfCreationHandler;

  @Autowired
  private EstimateChangeLogEventService estimateChangeLogEventService;

  @RequestMapping(value = "/touch", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void postContractFuel(@RequestParam(name="path") String path,
                               @RequestParam(name="isFile") Boolean isFile) {
    // A true isFile creates an empty file, and false creates the directory together with any
    // missing parents.
    if (isFile) {
      try {
        // If the file already exists it is left untouched. An IOException, such as one from a
        // missing parent folder, is only printed, so the request still completes normally.
        insideTempFolder(path).createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      insideTempFolder(path).mkdirs();
    }
  }

  @RequestMapping(value = "/touch", method = RequestMethod.DELETE)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void postContractFuel(@RequestParam(name="path") String path) {
    // Removes a file or an empty directory, and the ignored boolean result means a failed delete
    // goes unreported.
    insideTempFolder(path).delete();
  }

  @RequestMapping(value = "/pdf", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void createPdf(@RequestParam(name="payload") String payload) {
    // The payload is put into the context before the handler call so that it is in place when the
    // handler runs.
    UserContext.current().getAttributes().put("payload", payload);
    pdfCreationHandler.call();
  }


  @RequestMapping(value = "/duration-id", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<Integer> getDuration(@RequestParam Duration duration, @RequestParam Long timestamp) {
    return new Response<>(DurationUtils.getDurationLocalEpochId(duration, timestamp));
  }

  @RequestMapping(value = "/estimate-change-logs", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<Integer> triggerEstimateChangeLogs(@RequestBody ChangeLogLiteDTO changeLogDTO) {
    estimateChangeLogEventService.handleChangeLogs(changeLogDTO);
    // Returns an empty Response once the change logs have been handled.
    return new Response<>();
  }

  private static File insideTempFolder(String path) {
    // Normalizing first removes ".." segments, so with tmpdir /tmp the path "/tmp/../etc/x"
    // becomes "/etc/x" and is rejected. A relative path is resolved against the working directory.
    Path file = Paths.get(path).toAbsolutePath().normalize();
    Path folder = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
    // Path.startsWith compares whole name elements, so "/tmpfoo" does not count as inside "/tmp".
    if (!file.startsWith(folder)) {
      throw new ExpenseInvoicingException("Only paths inside the temporary folder can be touched");
    }
    return file.toFile();
  }
}
