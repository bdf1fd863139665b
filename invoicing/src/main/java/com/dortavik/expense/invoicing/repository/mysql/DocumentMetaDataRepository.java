/*
 * Queries document metadata rows by file hash, SHA hash, entity type and entity identifier, most
 * finders keeping only active rows.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.finance.constants.EntityType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentMetaDataRepository extends JpaRepository<DocumentMetaData, Long> {

  /**
   * Returns null when no row has the hash and raises an exception when several rows share it.
   */
  DocumentMetaData findByFileHash(String fileHash);

  List<DocumentMetaData> findByFileHashIn(List<String> fileHash);

  /**
   * Derives the same query as findByFileHashIn; the All prefix does not change it.
   */
  List<DocumentMetaData> findAllByFileHashIn(List<String> fileHashes);

  List<DocumentMetaData> findByEntityTypeInAndEntityIdentifierIsAndIsActiveIsTrue(
      List<EntityType> entityTypes, String entityIdentifier);

  List<DocumentMetaData> findByEntityTypeIsAndEntityIdentifierInAndIsActiveIsTrue(EntityType entityType,
      List<String> entityIdentifier);

  List<DocumentMetaData> findByEntityTypeAndShaHashInAndIsActiveIsTrue(EntityType entityType,
      List<String> shaHashes);
  /**
   * Returns inactive rows that are not yet flagged as deleted.
   */
  List<DocumentMetaData> findByIsActiveIsFalseAndIsDeletedFalse();
  /**
   * Returns active rows not attached to any entity identifier.
   */
  List<DocumentMetaData> findByEntityIdentifierIsNullAndIsActiveIsTrue();


}
