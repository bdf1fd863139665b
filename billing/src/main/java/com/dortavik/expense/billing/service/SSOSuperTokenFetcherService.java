/*
 * Declares a single argument-free operation, resetUserSession.
 */
package com.dortavik.expense.billing.service;

public interface SSOSuperTokenFetcherService {

    void resetUserSession();
}
