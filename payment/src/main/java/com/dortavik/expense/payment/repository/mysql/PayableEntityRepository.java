/*
 * Queries over PayableEntity rows: single and bulk lookup by entity identifier, overdue detection,
 * and per-vendor open amounts projected into KnockOffEntityDTO. The open amount is worked out in
 * the query and depends on entity type: debit notes use total minus cleared, advance payments use
 * cleared minus the sum of linked components, and advance collections use total minus that sum.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.dto.KnockOffEntityDTO;
import com.dortavik.expense.payment.dto.PayableEntityScheduleDTO;
import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.payment.enums.PayableEntityType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PayableEntityRepository extends JpaRepository<PayableEntity, Long> {

  PayableEntity findByEntityIdentifier(String entityIdentifier);

  /**
   * Due dates are compared as Long values, so startOfDay must use the same numeric encoding as the
   * stored dueDate.
   */
  List<PayableEntity> findByDueDateBeforeAndDueStatus(Long startOfDay, DueStatus notDue);

  /**
   * Only active debit notes with a balance left are returned; total 500 and cleared 500 gives 0
   * and is dropped, while cleared 300 leaves 200 and is kept.
   */
  @Query(" SELECT PE FROM PayableEntity PE" +
      " WHERE PE.vendorCode IN :vendorCodes AND PE.entityType = 'DEBIT_NOTE' " +
      " AND  PE.totalAmount - PE.clearedAmount  > 0 AND PE.isActive = 1 ")
  List<PayableEntity> getDebitNoteByVendorCode(@Param("vendorCodes") Collection<String> vendorCode);

  List<PayableEntity> findByEntityIdentifierIn(List<String> entityIdentifiers);

  @Query(" SELECT new com.dortavik.expense.payment.dto.PayableEntityScheduleDTO(" +
          " PE.entityIdentifier, PE.vendorCode, PE.unscheduledAmount)  " +
          "FROM PayableEntity " +
          " PE WHERE PE.entityIdentifier = :entityIdentifier ")
  PayableEntityScheduleDTO getUnscheduledAmount(@Param("entityIdentifier") String entityIdentifier);

  /**
   * Unlike getDebitNoteByVendorCode, there is no isActive or positive-balance filter here, so
   * fully cleared debit notes come back with an open amount of 0.
   */
  @Query(" SELECT new com.dortavik.expense.payment.dto.KnockOffEntityDTO( " +
          " PE.entityIdentifier, PE.entityType, PE.postingDate, PE.totalAmount - PE.clearedAmount ) " +
          "FROM PayableEntity PE " +
          "WHERE PE.vendorCode = :vendorCode AND PE.entityType = 'DEBIT_NOTE' ")
  List<KnockOffEntityDTO> getOpenAmountForDebitNote(@Param("vendorCode") String vendorCode);

  /**
   * The LEFT JOIN keeps payments with no linked components and coalesce turns their null SUM into
   * 0; cleared 1000 with components of 400 and 250 gives 350, and with none gives 1000.
   */
  @Query(" SELECT new com.dortavik.expense.payment.dto.KnockOffEntityDTO( " +
          " PE.entityIdentifier, PE.entityType, PE.postingDate, PE.clearedAmount - coalesce(SUM( PEC.amount), 0) ) " +
          "FROM PayableEntity PE LEFT JOIN PayableEntityComponent PEC ON PE.id = PEC.associateId  " +
          "where PE.vendorCode = :vendorCode AND PE.entityType = :payment   " +
          "GROUP BY PE.entityIdentifier, PE.entityType, PE.postingDate, PE.clearedAmount ")
  List<KnockOffEntityDTO> getOpenAmountForAdvancePayment(@Param("vendorCode") String vendorCode,
      @Param("payment") PayableEntityType payment);

  /**
   * Same join and grouping as the advance-payment query but starting from totalAmount, with the
   * entity type fixed in the query rather than passed in.
   */
  @Query(" SELECT new com.dortavik.expense.payment.dto.KnockOffEntityDTO( " +
          " PE.entityIdentifier, PE.entityType, PE.postingDate, PE.totalAmount - coalesce(SUM( PEC.amount), 0) ) " +
          "FROM PayableEntity PE LEFT JOIN PayableEntityComponent PEC ON PE.id = PEC.associateId  " +
          "where PE.vendorCode = :vendorCode AND PE.entityType = 'ADVANCE_COLLECTION'   " +
          "GROUP BY PE.entityIdentifier, PE.entityType, PE.postingDate, PE.clearedAmount ")
  List<KnockOffEntityDTO> getOpenAmountForAdvanceCollection(@Param("vendorCode") String vendorCode);
}
