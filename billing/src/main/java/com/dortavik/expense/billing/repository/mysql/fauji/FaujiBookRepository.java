/*
 * Queries books through the path book to faujiBillingOuMapping to faujiBillingTerm, using the
 * mapping for OU and input type and the term for vendor and contract codes. It also looks books up
 * by code and status and finds the single non-orphan book for a day, contract and OU.
 */
package com.dortavik.expense.billing.repository.mysql.fauji;

import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBook;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FaujiBookRepository extends JpaRepository<FaujiBook,Long> {

    /**
     * between is inclusive at both ends. The path navigation produces inner joins, so books
     * lacking an OU mapping or billing term are never returned.
     */
    @Query("SELECT faujiBook FROM FaujiBook faujiBook WHERE faujiBook.dateId between :from and :to and faujiBook.faujiBillingOuMapping.faujiBillingTerm.vendorCode = :vendorCode")
    List<FaujiBook> findByDateAndVendor(@Param("from") Integer from,@Param("to") Integer to, @Param("vendorCode") String vendorCode);

    /**
     * Same inclusive date and vendor filter, narrowed to one OU code and input type taken from the
     * mapping.
     */
    @Query("SELECT faujiBook FROM FaujiBook faujiBook WHERE faujiBook.dateId between :from and :to and faujiBook.faujiBillingOuMapping.faujiBillingTerm.vendorCode = :vendorCode and faujiBook.faujiBillingOuMapping.ouCode = :ouCode and faujiBook.faujiBillingOuMapping.inputType = :inputType")
    List<FaujiBook> findByDateAndVendorAndOuCodeAndInputType(@Param("from") Integer from,@Param("to") Integer to, @Param("vendorCode") String vendorCode,
                                                             @Param("ouCode") String ouCode,@Param("inputType") InputType inputType);

    /**
     * Null when no active book has this code; throws if several active books share it.
     */
    FaujiBook findByCodeAndIsActiveIsTrue(String code);

    /**
     * Returns only active books among the given codes that have the given status; codes that match
     * nothing are simply absent from the result.
     */
    List<FaujiBook> findByCodeInAndStatusAndIsActiveIsTrue(List<String> codes, BookStatus status);

    List<FaujiBook> findByCodeInAndIsActiveIsTrue(List<String> codes);

    /**
     * Matches books in any of the listed statuses for the vendor, with no date restriction.
     */
    @Query("SELECT faujiBook FROM FaujiBook faujiBook WHERE faujiBook.faujiBillingOuMapping.faujiBillingTerm.vendorCode = :vendorCode and faujiBook.status in :status")
    List<FaujiBook> findByVendorCodeAndStatusIn(@Param("vendorCode") String vendorCode,@Param("status") List<BookStatus> status);

    /**
     * Orphan books are excluded. The single-result return throws if more than one non-orphan book
     * exists for the same day, contract and OU.
     */
    @Query("SELECT faujiBook FROM FaujiBook faujiBook WHERE faujiBook.dateId = :day and faujiBook.isOrphan = false  and faujiBook.faujiBillingOuMapping.ouCode = :ouCode  and faujiBook.faujiBillingOuMapping.faujiBillingTerm.contractCode = :contractCode")
    FaujiBook findByDateIdAndContractCodeAndOuCode(@Param("day") Integer day, @Param("contractCode") String contractCode, @Param("ouCode") String ouCode);
}
