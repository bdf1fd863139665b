/*
 * Finds attendance sheets whose effective-to-expiry window covers a given dateId, filtered by
 * vendor, OU, expense type, input type and optionally charge type. Spring Data derives each query
 * from the method name and binds parameters in declaration order.
 */
package com.dortavik.expense.billing.repository.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FaujiAttendanceSheetRepository extends JpaRepository<AttendanceSheet,Long> {
    /**
     * dateId1 is compared against effectiveDate and dateId2 against expiryDate, so passing the
     * same dateId for both finds a sheet active on that day; for example, 5 matches a sheet
     * spanning 1 to 10. findFirst returns one row when windows overlap but sets no order, so which
     * overlapping sheet comes back is not fixed.
     */
    AttendanceSheet findFirstByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(String vendorCode, String ouCode,
                                                                                                                                       ExpenseType expenseType,InputType inputType,
                                                                                                                                       Integer dateId1,Integer dateId2);
    /**
     * Same window match as the method above, further narrowed to one charge type.
     */
    AttendanceSheet findFirstByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(String vendorCode, String ouCode,
                                                                                                                                       ExpenseType expenseType,InputType inputType,ManpowerChargeType chargeType,
                                                                                                                                       Integer dateId1,Integer dateId2);
    /**
     * Returns every sheet whose window covers the date rather than just one, so all overlapping
     * sheets appear; the list is empty when none match.
     */
    List<AttendanceSheet> findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(String vendorCode,
                                                                                   String ouCode, ExpenseType expenseType,
                                                                                   InputType inputType,ManpowerChargeType chargeType,
                                                                                   Integer dateId1,Integer dateId2);;
}
