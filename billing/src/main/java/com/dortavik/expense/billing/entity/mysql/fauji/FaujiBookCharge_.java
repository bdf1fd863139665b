/*
 * JPA static metamodel for FaujiBookCharge, adding its faujiBook link to the attributes inherited
 * from ExpenseBookCharge_; the provider fills it at startup.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FaujiBookCharge.class)
public abstract class FaujiBookCharge_ extends ExpenseBookCharge_ {

    public static volatile SingularAttribute<FaujiBookCharge, FaujiBook> faujiBook;
}
