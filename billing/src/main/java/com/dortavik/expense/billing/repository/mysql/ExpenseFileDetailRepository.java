/*
 * Finds expense file records by owning entity, optionally narrowed to one file type, or by file
 * hash. It also soft-deletes all files of an entity.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.ExpenseFileDetail;
import com.dortavik.expense.billing.enums.ExpenseFileType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ExpenseFileDetailRepository extends JpaRepository<ExpenseFileDetail, Long> {

  /**
   * Single-result lookup that returns null when none match. Two rows with the same identifier and
   * type raise an error.
   */
  ExpenseFileDetail findByEntityIdentifierAndFileType(String entityIdentifier,
      ExpenseFileType fileType);

  List<ExpenseFileDetail> findByEntityIdentifier(String entityIdentifier);

  @Query(" UPDATE ExpenseFileDetail EFD SET EFD.isActive = 0 WHERE EFD.entityIdentifier = "
      + ":entityIdentifier ")
  @Modifying
  Integer deleteExpenseFileByIdentifier(@Param("entityIdentifier") String entityIdentifier);

  ExpenseFileDetail findByFileHash(String fileHash);
}
