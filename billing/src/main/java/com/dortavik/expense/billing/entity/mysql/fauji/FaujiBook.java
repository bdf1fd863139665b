/*
 * Maps a fauji_book row, adding to ExpenseBook links to an OU mapping and an attendance sheet, a
 * day value, an attendance amount and the book's active charges.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "fauji_book")
public class FaujiBook extends ExpenseBook {

    /**
     * Lazy, so each linked entity loads on first access; this table holds only its id, in
     * fauji_billing_ou_id or fauji_attendance_sheet_id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fauji_billing_ou_id")
    private FaujiBillingOuMapping faujiBillingOuMapping;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fauji_attendance_sheet_id")
    private AttendanceSheet attendanceSheet;

    /**
     * The Java name dateId maps to the days_since_epoch column, so Criteria and JPQL queries use
     * dateId while native SQL uses the column name.
     */
    @Column(name = "days_since_epoch")
    private Integer dateId;

    @Column(name = "attendance")
    private BigDecimal attendance;

    @OneToMany(mappedBy = "faujiBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Where(clause = "is_active = 1")
    private List<FaujiBookCharge> faujiBookCharges;

    @Override
    public String toString() {
        // Printing the charges reads the lazy list, but each charge prints only this book's id, so
        // book and charge never call each other's toString in a loop.
        return "FaujiBook{" +
                "faujiBillingOuMapping=" + CommonUtils.getEntityIdOrNull(faujiBillingOuMapping) +
                ", attendanceSheetId=" + CommonUtils.getEntityIdOrNull(attendanceSheet) +
                ", dateId=" + dateId +
                ", attendance=" + attendance +
                ", faujiBookCharges=" + faujiBookCharges +
                ", createdBy='" + createdBy + '\'' +
                ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
                '}';
    }
}
