/*
 * Exposes manual triggers for SFTP housekeeping and for one debit transaction status update, each
 * delegating to SftpHelperService and wrapping its Boolean result in a Response. Three DELETE
 * endpoints remove files: those from the last seven days, every file in the directory, or one
 * named file. A PUT updates the debit transaction status for a payment batch. Unlike the test
 * controller it has no @Profile restriction, so the active profile does not remove it.
 */
package com.dortavik.expense.payment.controller;

import com.dortavik.expense.payment.sftp.SftpHelperService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/trigger")
public class TriggerController {


  @Autowired
  private SftpHelperService sftpHelperService;

  @DeleteMapping(value = "/sftp/delete/seven-days-files")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Boolean> deleteFilesFromLastSevenDays() {
    // The call takes no argument, so the seven-day window and its cutoff are decided entirely
    // inside the service.
    return new Response<>(sftpHelperService.deleteFilesFromLastSevenDays());
  }

  @DeleteMapping(value = "/sftp/delete/all-files")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Boolean> deleteAllFilesInSftpDirectory() {
    // Nothing here limits the deletion; whatever directory and file set deleteAllFiles targets is
    // fixed inside the service.
    return new Response<>(sftpHelperService.deleteAllFiles());
  }

  @DeleteMapping(value = "/sftp/delete/{file-name}")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Boolean> deleteFileInSftpDirectory(@PathVariable(name = "file-name") String fileName) {
    // The file name comes from the path segment and is passed as-is; what the Boolean means for a
    // missing file is up to deleteFile.
    return new Response<>(sftpHelperService.deleteFile(fileName));
  }

  @PutMapping(value = "/sftp/debit-transaction-status")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Boolean> updateDebitTransactionStatus(@RequestParam(name = "payment-batch-id") Long paymentBatchId,
                                                        @RequestParam(name = "unique-identifier") String uniqueIdentifier) {
    // Both query parameters are required, and payment-batch-id must parse as a Long. Otherwise
    // binding fails before updateDebitTransactionStatus runs.
    return new Response<>(sftpHelperService.updateDebitTransactionStatus(paymentBatchId , uniqueIdentifier));
  }

}
