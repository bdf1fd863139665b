/*
 * Metamodel for Matching that lets criteria queries filter matchings by key, flags or parent
 * EstimateMatching without string attribute names.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity_;
import com.dortavik.expense.invoicing.enums.MatchingKey;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Matching.class)
public abstract class Matching_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<Matching, String> estimateValue;
  public static volatile SingularAttribute<Matching, Boolean> mismatch;

  public static volatile SingularAttribute<Matching, Boolean> tessMatch;
  /**
   * This is a singular association, so predicates can join through it or compare it to an
   * EstimateMatching instance.
   */
  public static volatile SingularAttribute<Matching, EstimateMatching> estimateMatching;

  public static volatile SingularAttribute<Matching, String> vendorValue;

  public static volatile SingularAttribute<Matching, MatchingKey> matchingKey;

}
