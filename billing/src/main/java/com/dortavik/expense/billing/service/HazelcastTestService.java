/*
 * Declares a single testLock operation taking a String key.
 */
package com.dortavik.expense.billing.service;

public interface HazelcastTestService {

    void testLock(String key);
}
