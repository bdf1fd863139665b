/*
 * Spring Data JPA repository for Attendance rows, matched on vendor code, OU code, expense type
 * and input type, either for one dateId or an inclusive dateId range, optionally narrowed by
 * charge type.
 */
package com.dortavik.expense.billing.repository.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.fauji.Attendance;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AttendanceRepository extends JpaRepository<Attendance,Long> {
    /**
     * The single-entity return means no match gives null and more than one matching row throws a
     * non-unique result exception.
     */
    Attendance findByVendorCodeAndOuCodeAndDateIdAndExpenseTypeAndInputType(String vendorCode, String ouCode, Integer dateId, ExpenseType expenseType, InputType inputType);
    /**
     * Between is inclusive at both ends, so passing the same value as fromDate and toDate returns
     * that one day's rows.
     */
    List<Attendance> findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndDateIdBetween(String vendorCode, String ouCode, ExpenseType expenseType, InputType inputType, Integer fromDate, Integer toDate);
    List<Attendance> findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndDateIdBetween(String vendorCode, String ouCode, ExpenseType expenseType, InputType inputType, ManpowerChargeType manpowerChargeType, Integer fromDate, Integer toDate);
    Attendance findByVendorCodeAndOuCodeAndDateIdAndExpenseTypeAndChargeTypeAndInputType(String vendorCode, String ouCode, Integer dateId, ExpenseType expenseType,ManpowerChargeType chargeType, InputType inputType);
}
