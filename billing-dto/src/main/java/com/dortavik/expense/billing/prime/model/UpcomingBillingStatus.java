/*
 * Declares no constants, so values() is empty and valueOf always throws.
 */
package com.dortavik.expense.billing.prime.model;

public enum UpcomingBillingStatus {
}
