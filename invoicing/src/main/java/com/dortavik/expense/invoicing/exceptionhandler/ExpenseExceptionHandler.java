/*
 * Maps exceptions thrown from Spring MVC controllers to ResponseEntity bodies of the shared
 * Response type, each carrying an app error code and a message built by buildResponse. Separate
 * handlers cover the invoicing and finance exceptions, access denial, JPA persistence failures and
 * a catch-all for any other Exception. The two overrides replace Spring's default responses for
 * failed request-body validation and unreadable request bodies.
 */
package com.dortavik.expense.invoicing.exceptionhandler;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.response.Response;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.PersistenceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ExpenseExceptionHandler extends ResponseEntityExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(ExpenseExceptionHandler.class);

  /**
   * For ExpenseInvoicingException the app error code also sets the HTTP status, so code 404 gives
   * HTTP 404, and a null code falls back to 400. HttpStatus.valueOf throws for a code that matches
   * no HTTP status.
   */
  @ExceptionHandler(value = {ExpenseInvoicingException.class, FinanceException.class})
  protected ResponseEntity<Response> handleCollectionsException(
      RuntimeException ex, WebRequest request) {
    log.error("ExpenseInvoicingException occurred - {}", ExceptionUtils.getFullStackTrace(ex));
    if (ex instanceof ExpenseInvoicingException) {
      ExpenseInvoicingException exception = (ExpenseInvoicingException) ex;
      return new ResponseEntity<>(
          buildResponse(exception.getAppErrorCode(), exception.getAppErrorMessage()),
          exception.getAppErrorCode() != null
              ? HttpStatus.valueOf(exception.getAppErrorCode())
              : HttpStatus.BAD_REQUEST);
    }
    // Given the annotation values, anything that is not an ExpenseInvoicingException is a
    // FinanceException. Its code goes only into the body, and the HTTP status stays 400.
    FinanceException financeException = (FinanceException) ex;
    return new ResponseEntity<>(
        buildResponse(financeException.getAppErrorCode(), financeException.getAppErrorMessage()),
        HttpStatus.BAD_REQUEST);
  }

  @ExceptionHandler(value = AccessDeniedException.class)
  protected ResponseEntity<Response> handleAccessDeniedException(
      RuntimeException ex, WebRequest request) {
    log.error("VMSException occurred - {}", ExceptionUtils.getFullStackTrace(ex));
    AccessDeniedException e = (AccessDeniedException) ex;
    // 401 is used both as the app error code in the body and as the HTTP status.
    return new ResponseEntity<>(buildResponse(401, e.getMessage()), HttpStatus.UNAUTHORIZED);
  }

  @ExceptionHandler(value = PersistenceException.class)
  protected ResponseEntity<Response> handleSqlException(RuntimeException ex, WebRequest request) {
    String message = null;
    // Only a MySQL integrity-constraint exception nested exactly two causes deep is recognised.
    // Its driver message goes to the client, and this branch does not log.
    if (ex.getCause() != null
        && ex.getCause().getCause() != null
        && ex.getCause().getCause() instanceof MySQLIntegrityConstraintViolationException) {
      MySQLIntegrityConstraintViolationException exception =
          (MySQLIntegrityConstraintViolationException) ex.getCause().getCause();
      message = exception.getMessage();
    } else {
      log.error("Sql Exception occurred - {}", ExceptionUtils.getFullStackTrace(ex));
      // Any other persistence failure is logged with its stack trace and reported with a generic
      // message.
      message = "Failed to save";
    }
    return new ResponseEntity<>(buildResponse(500, message), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Spring prefers the most specific matching handler, so this one receives only exceptions the
   * other handlers here do not match.
   */
  @ExceptionHandler(value = Exception.class)
  protected ResponseEntity<Response> handleUnknownException(Exception ex, WebRequest request) {
    log.error("Exception occurred - {}", ex);
    return new ResponseEntity<>(buildResponse(500, "Something went wrong!"), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  private Response buildResponse(Integer errorCode, String errorMessage) {
    return Response.builder().appErrorCode(errorCode).errorMessage(errorMessage).build();
  }

  private String formatErrorField(String field) {
    // Turns a binding path into a label, for example "address.postalCode" becomes "postalCode",
    // then "postal" and "Code", then "Postal Code". With no dot, lastIndexOf returns -1 and the
    // whole field name is kept.
    return StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(field.substring(field.lastIndexOf('.') + 1)), " "));
  }

  @Override
  protected ResponseEntity<Object> handleMethodArgumentNotValid(
      final MethodArgumentNotValidException ex,
      final HttpHeaders headers,
      final HttpStatus status,
      final WebRequest request) {
    log.error("Exception occurred - {}", ex);
    final List<String> errors = new ArrayList<>();
    // Field errors come first, then object-level errors, all joined with ", " into one 400 message
    // such as "Total Amount: must not be null".
    for (final FieldError error : ex.getBindingResult().getFieldErrors()) {
      errors.add(formatErrorField(error.getField()) + ": " + error.getDefaultMessage());
    }
    for (final ObjectError error : ex.getBindingResult().getGlobalErrors()) {
      errors.add(error.getObjectName() + ": " + error.getDefaultMessage());
    }
    return new ResponseEntity<>(buildResponse(400, String.join(", ", errors)), HttpStatus.BAD_REQUEST);
  }

  @Override
  protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex, final HttpHeaders headers, final HttpStatus status, final WebRequest request) {
    // The headers and status that Spring supplies are ignored, and the response is always 400 with
    // the exception's localized message.
    return new ResponseEntity<>(buildResponse(400, ex.getLocalizedMessage()), HttpStatus.BAD_REQUEST);
  }
}
