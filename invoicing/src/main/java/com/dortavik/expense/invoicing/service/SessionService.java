/*
 * Contract for obtaining a new session value as a string.
 */
package com.dortavik.expense.invoicing.service;

public interface SessionService {
    String getNewSession();
}
