/*
 * Finds batch charge windows for a contract. Contract-level batches have a null routeCode and
 * route-level batches have a set one, and every query keeps only active rows.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.BatchChargeMetadata;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BatchChargeMetadataRepository extends JpaRepository<BatchChargeMetadata, Long> {

  /**
   * Contract-level batch whose window contains the timestamp, with both ends inclusive: start 100
   * and end 200 match timestamps 100 through 200. It returns null when none match, and two
   * overlapping active batches would raise a non-unique result error.
   */
  @Query("select bcm from BatchChargeMetadata bcm where bcm.contractCode = :contractCode and bcm"
      + ".routeCode is null and bcm.batchStartTimestamp <= :timestamp and bcm.batchEndTimestamp >="
      + " :timestamp and bcm.isActive = 1")
  BatchChargeMetadata findBatch(@Param("contractCode") String contractCode,
      @Param("timestamp") Long timestamp);

  /**
   * Route-level counterpart that compares routeCode by equality. Contract-level batches need the
   * two-argument overload, which tests routeCode for null.
   */
  @Query("select bcm from BatchChargeMetadata bcm where bcm.contractCode = :contractCode and bcm"
      + ".routeCode = :routeCode and bcm.batchStartTimestamp <= :timestamp and bcm"
      + ".batchEndTimestamp >= :timestamp and bcm.isActive = 1")
  BatchChargeMetadata findBatch(@Param("contractCode") String contractCode,
      @Param("routeCode") String routeCode, @Param("timestamp") Long timestamp);

  /**
   * Native SQL so that limit 1 can be used. It returns the active contract-level batch with the
   * latest end timestamp, or null.
   */
  @Query(nativeQuery = true, value = "select * from batch_charge_metadata bcm where bcm"
      + ".contract_code = :contractCode and bcm.route_code is null and bcm.is_active = 1 order by "
      + "bcm.batch_end_timestamp desc limit 1")
  BatchChargeMetadata findLastBatch(@Param("contractCode") String contractCode);

  /**
   * Same as above but restricted to one route.
   */
  @Query(nativeQuery = true, value = "select * from batch_charge_metadata bcm where bcm"
      + ".contract_code = :contractCode and bcm.route_code = :routeCode and bcm.is_active = 1 order"
      + " by bcm.batch_end_timestamp desc limit 1")
  BatchChargeMetadata findLastBatch(@Param("contractCode") String contractCode,
      @Param("routeCode") String routeCode);

  /**
   * The end timestamp must be strictly greater than the argument, so a batch ending exactly at it
   * is excluded. This query doesn't filter on routeCode.
   */
  List<BatchChargeMetadata> findByContractCodeAndBatchEndTimestampGreaterThanAndIsActiveIsTrue(
      String contractCode, Long batchEndTimestamp);

  List<BatchChargeMetadata> findByContractCodeAndIsActiveIsTrue(String contractCode);
}
