/*
 * Turns exceptions thrown from controllers into Response bodies with matching HTTP statuses for
 * the billing service. Billing and finance exceptions keep their own error code and message,
 * access denial maps to 401, and persistence errors and unknown errors map to 500. A unique-key
 * violation keeps its database message, while other database errors get a fixed text. Bean
 * validation failures are flattened into readable "Field: message" strings or a list of messages.
 */
package com.dortavik.expense.billing.exceptionhandler;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.response.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ExpenseBillingExceptionHandler extends ResponseEntityExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(ExpenseBillingExceptionHandler.class);

  @ExceptionHandler(value = {ExpenseBillingException.class, FinanceException.class})
  protected ResponseEntity<Response> handleExpenseBillingException(RuntimeException ex,
      WebRequest request) {

    log.error("ExpenseBillingException occurred - {}", ex);

    if (ex instanceof ExpenseBillingException) {
      ExpenseBillingException expenseBillingException = (ExpenseBillingException) ex;
      // An app error code is used as the status only when it is a known HTTP status, so 404 gives
      // NOT_FOUND, while a code such as 4001, or no code at all, falls back to 400; the body keeps
      // the raw code either way.
      HttpStatus httpStatus = ((expenseBillingException.getAppErrorCode() != null)
          && HttpStatus.resolve(expenseBillingException.getAppErrorCode()) != null)
          ? HttpStatus.valueOf(expenseBillingException.getAppErrorCode()) :
          HttpStatus.BAD_REQUEST;
      return new ResponseEntity<>(
          buildResponse(expenseBillingException.getAppErrorCode(), expenseBillingException.getAppErrorMessage()),
          httpStatus);
    } else {
      // Finance exceptions always give 400, whatever their app error code.
      FinanceException financeException = (FinanceException) ex;
      return new ResponseEntity<>(
          buildResponse(financeException.getAppErrorCode(), financeException.getAppErrorMessage()),
          HttpStatus.BAD_REQUEST);
    }
  }

  @ExceptionHandler(value = {AccessDeniedException.class})
  protected ResponseEntity<Response> handleAccessDeniedException(RuntimeException ex,
      WebRequest request) {

    log.error("ExpenseBillingException occurred - {}", ex);

    AccessDeniedException e = (AccessDeniedException) ex;
    // Access denial is reported with 401 and the exception's own message.
    return new ResponseEntity<>(
        buildResponse(HttpStatus.UNAUTHORIZED.value(), e.getMessage()),
        HttpStatus.UNAUTHORIZED);
  }

  @ExceptionHandler({PersistenceException.class})
  protected ResponseEntity<Response> handleSqlException(RuntimeException ex,
      WebRequest request) {

    String message = null;
    // The constraint violation is looked for exactly two causes down, where the JPA wrapping
    // places the JDBC exception; deeper or shallower causes get the generic message.
    if (ex.getCause() != null
        && ex.getCause().getCause() != null
        && ex.getCause().getCause() instanceof MySQLIntegrityConstraintViolationException) {
      MySQLIntegrityConstraintViolationException exception =
          (MySQLIntegrityConstraintViolationException) ex.getCause().getCause();
      // The database message is passed through to the client unchanged.
      message = exception.getMessage();
    } else {
      log.error("Sql Exception occurred - {}", ex);
      message = "Failed to save";
    }

    return new ResponseEntity<>(
        buildResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(), message),
        HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Catch-all handler; Spring picks the most specific matching handler, so exception types with
   * their own handler above or below never reach it.
   */
  @ExceptionHandler(Exception.class)
  protected ResponseEntity<Response> handleUnknownException(Exception ex,
      WebRequest request) {

    log.error("Exception occurred - {}", ex);

    return new ResponseEntity<>(
        buildResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            "Something went wrong!"),
        HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * More specific than the Exception handler, so null pointers land here; the response is the same
   * generic 500.
   */
  @ExceptionHandler(NullPointerException.class)
  protected ResponseEntity<Response> handleNPException(RuntimeException ex,
      WebRequest request) {

    log.error("Null Pointer Exception occurred - ", ex);

    return new ResponseEntity<>(
        buildResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            "Something went wrong!"),
        HttpStatus.INTERNAL_SERVER_ERROR);
  }

  private Response buildResponse(Integer errorCode, String errorMessage) {
    return Response.builder()
        .appErrorCode(errorCode)
        .errorMessage(errorMessage)
        .build();
  }

  // Turns "a.b.someFieldName" into "Some Field Name".
  private String formatErrorField(String field) {
    // Without a dot lastIndexOf gives -1, so the whole name is used, and "zipCode" becomes "Zip
    // Code".
    return StringUtils.capitalize(
        StringUtils.join(StringUtils
            .splitByCharacterTypeCamelCase(field.substring(field.lastIndexOf('.') + 1)), " "));
  }

  @Override
  protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex,
      HttpHeaders headers, HttpStatus status, WebRequest request) {
    log.error("Exception occurred - {}", ex);
    List<String> errors = new ArrayList<>();
    // Field errors come first with formatted field names, then object-level errors with the raw
    // object name, all joined with ", " into one message.
    for (FieldError error : ex.getBindingResult().getFieldErrors()) {
      errors.add(formatErrorField(error.getField()) + ": " + error.getDefaultMessage());
    }
    for (ObjectError error : ex.getBindingResult().getGlobalErrors()) {
      errors.add(error.getObjectName() + ": " + error.getDefaultMessage());
    }

    return new ResponseEntity<>(buildResponse(HttpStatus.BAD_REQUEST.value(),
        String.join(", ", errors)), HttpStatus.BAD_REQUEST);
  }

  @ExceptionHandler(ConstraintViolationException.class)
  protected ResponseEntity<Object> handleConstraintViolationException(
      ConstraintViolationException ex, HttpServletRequest request) {
    try {
      // The body here is a plain list of violation messages rather than a Response, so clients see
      // a different shape than from the other handlers.
      List<String> messages = ex.getConstraintViolations().stream()
          .map(ConstraintViolation::getMessage)
          .collect(Collectors.toList());
      return new ResponseEntity<>(messages, HttpStatus.BAD_REQUEST);
    } catch (Exception e) {
      // If collecting the messages fails, the exception's own message is returned with 500.
      return new ResponseEntity<>(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }
}
