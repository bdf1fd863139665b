/*
 * Two-state flag recording whether a debit transaction has been matched.
 */
package com.dortavik.expense.payment.enums;

public enum DebitTransactionMatchedStatus {
	MATCHED, UNMATCHED;
}
