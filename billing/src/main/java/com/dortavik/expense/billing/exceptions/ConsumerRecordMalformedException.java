/*
 * Checked exception for a consumed record that cannot be used, so callers must declare or catch
 * it; the constructors mirror those of Exception, plus one that formats its message.
 */
package com.dortavik.expense.billing.exceptions;

public class ConsumerRecordMalformedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConsumerRecordMalformedException() {
  }

  public ConsumerRecordMalformedException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConsumerRecordMalformedException(String message) {
    super(message);
  }

  /**
   * Builds the message with String.format, so ("bad offset %d", 7) gives "bad offset 7"; a call
   * whose second argument is a Throwable still binds to the (String, Throwable) constructor,
   * because Java prefers it over varargs.
   */
  public ConsumerRecordMalformedException(String message, Object... variables) {
    super(String.format(message, variables));
  }

  public ConsumerRecordMalformedException(Throwable cause) {
    super(cause);
  }
}
