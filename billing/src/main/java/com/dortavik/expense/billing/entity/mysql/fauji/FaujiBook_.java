/*
 * JPA static metamodel for FaujiBook, filled by the provider at startup and used for typed
 * Criteria queries; inherited attributes come from ExpenseBook_.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FaujiBook.class)
public abstract class FaujiBook_ extends ExpenseBook_ {
    public static volatile SingularAttribute<FaujiBook, FaujiBillingOuMapping> faujiBillingOuMapping;
    public static volatile SingularAttribute<FaujiBook, AttendanceSheet> attendanceSheet;
    public static volatile ListAttribute<FaujiBook, FaujiBookCharge> faujiBookCharges;
    /**
     * Refers to the Java field dateId, whose column is days_since_epoch.
     */
    public static volatile SingularAttribute<FaujiBook, Integer> dateId;
    public static volatile SingularAttribute<FaujiBook, BigDecimal> attendance;
}
