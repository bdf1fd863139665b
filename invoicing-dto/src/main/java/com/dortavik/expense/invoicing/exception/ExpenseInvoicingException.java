/*
 * Unchecked exception that pairs an optional numeric application error code with a message; the
 * message is passed to RuntimeException and also kept in its own Lombok-accessed field.
 */
package com.dortavik.expense.invoicing.exception;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExpenseInvoicingException extends RuntimeException {

    private Integer appErrorCode;

    private String appErrorMessage;

    public ExpenseInvoicingException(Integer appErrorCode, String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorCode = appErrorCode;
        this.appErrorMessage = appErrorMessage;
    }

    /**
     * Leaves appErrorCode null, so callers reading it must allow for its absence.
     */
    public ExpenseInvoicingException(String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorMessage = appErrorMessage;
    }
}
