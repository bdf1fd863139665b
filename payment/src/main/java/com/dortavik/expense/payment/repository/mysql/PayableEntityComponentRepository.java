/*
 * Queries over PayableEntityComponent rows, each tied to a payable entity and usually to a batch.
 * Two JPQL queries project the components of one entity straight into DTOs, split by component
 * type. The rest load whole entities by batch identifier, associate id or entity identifiers.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.dto.DisputedPaymentDTO;
import com.dortavik.expense.payment.dto.ScheduledPaymentDTO;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PayableEntityComponentRepository extends JpaRepository<PayableEntityComponent, Long> {

  /**
   * The status is read from the component's batch detail through path navigation, which makes
   * implicit inner joins, so scheduled components with no batch or no batch detail are left out.
   */
  @Query(" SELECT new com.dortavik.expense.payment.dto.ScheduledPaymentDTO( " +
      " PEC.id, PEC.batch.paymentBatchDetail.paymentStatus, PEC.scheduledPaymentDay, PEC.amount ) " +
      " FROM PayableEntityComponent PEC" +
      " WHERE PEC.payableEntity.entityIdentifier = :entityIdentifier " +
      " AND PEC.payableEntityComponentType = 'SCHEDULED' ")
  List<ScheduledPaymentDTO> getScheduledComponents(@Param("entityIdentifier") String invoiceNumber);

  @Query(" SELECT new com.dortavik.expense.payment.dto.DisputedPaymentDTO( " +
      " PEC.id, PEC.amount, PEC.disputedReason ) " +
      " FROM PayableEntityComponent PEC" +
      " WHERE PEC.payableEntity.entityIdentifier = :entityIdentifier " +
      " AND PEC.payableEntityComponentType = 'DISPUTED' ")
  List<DisputedPaymentDTO> getDisputedComponents(@Param("entityIdentifier") String invoiceNumber);

  /**
   * Both filters must hold: the entity identifier is in the list and the component belongs to that
   * one batch, so components without a batch are never returned.
   */
  @Query(" SELECT PEC FROM PayableEntityComponent PEC " +
      "WHERE PEC.payableEntity.entityIdentifier IN :entityIdentifiers AND PEC.batch.identifier = :batchIdentifier ")
  List<PayableEntityComponent> getByEntityIdentifierAndBatchIdentifier(@Param("entityIdentifiers") List<String> entityIdentifiers, @Param("batchIdentifier") String batchIdentifier);

  /**
   * Derived query on associateId, the same column the knock-off queries in PayableEntityRepository
   * join on to sum linked components.
   */
  List<PayableEntityComponent> findByAssociateId(Long id);

  /**
   * Types come as a list so one call can fetch, for example, both SCHEDULED and DISPUTED
   * components of a batch.
   */
  @Query(" SELECT PEC FROM PayableEntityComponent PEC " +
      "WHERE PEC.batch.identifier = :batchIdentifier AND PEC.payableEntityComponentType in :componentType ")
  List<PayableEntityComponent> findByBatchIdAndComponentType(@Param("batchIdentifier") String batchIdentifier, @Param("componentType") List<PayableEntityComponentType> componentType);
}
