/*
 * Saves and looks up document metadata records through the repository and maps entities to DTOs.
 * The save methods return what the repository returns. Lookups keep only active records for one
 * entity identifier, and the list conversion reuses the single-record mapper for each element.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.expense.invoicing.repository.mysql.DocumentMetaDataRepository;
import com.dortavik.expense.invoicing.service.DocumentHelperService;
import com.dortavik.finance.constants.EntityType;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentHelperServiceImpl implements DocumentHelperService {

  private static final Logger log = LoggerFactory.getLogger(DocumentHelperServiceImpl.class);

  /**
   * Package-private field injection, so the repository is wired by Spring and not through a
   * constructor.
   */
  @Autowired DocumentMetaDataRepository documentMetaDataRepository;

  @Override
  public DocumentMetaData saveDocument(DocumentMetaData documentMetaData) {
    return documentMetaDataRepository.save(documentMetaData);
  }

  @Override
  public List<DocumentMetaData> saveDocument(List<DocumentMetaData> documentMetaData) {
    // saveAll returns an Iterable, so the result is copied into an ArrayList to satisfy the List
    // return type.
    return Lists.newArrayList(documentMetaDataRepository.saveAll(documentMetaData));
  }

  @Override
  public List<DocumentMetaData> getExistingDocuments(
      List<EntityType> entityTypeList, String entityId) {
    // Matches records whose entity type is any of the given types, whose identifier equals
    // entityId, and whose active flag is true.
    return documentMetaDataRepository.findByEntityTypeInAndEntityIdentifierIsAndIsActiveIsTrue(
        entityTypeList, entityId);
  }

  @Override
  public List<DocumentMetaDataDTO> convertFrom(List<DocumentMetaData> source) {
    // A null list throws here, while null elements become null DTOs in the same positions.
    return source
        .stream()
        .map(this::convertFromSingleton)
        .collect(Collectors.toList());
  }

  @Override
  public DocumentMetaDataDTO convertFromSingleton(DocumentMetaData source) {
    // Renames two fields on the way: createdTimestamp becomes createdAt and createdBy becomes
    // username; a null source yields null rather than an empty DTO.
    if (source != null)
      return DocumentMetaDataDTO.builder()
          .id(source.getId())
          .originalFileName(source.getOriginalFileName())
          .fileHash(source.getFileHash())
          .entityType(source.getEntityType())
          .entityIdentifier(source.getEntityIdentifier())
          .subType(source.getSubType())
          .createdAt(source.getCreatedTimestamp())
          .username(source.getCreatedBy())
          .flag(source.getFlag())
          .build();
    else return null;
  }
}
