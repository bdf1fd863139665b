/*
 * Declares the one sequence method that FuelBookDao also declares.
 */
package com.dortavik.expense.billing.dao;

public interface SequenceDao {
  int getAndUpdateNextSequence(String serialSequence, String principalConstraint);
}
