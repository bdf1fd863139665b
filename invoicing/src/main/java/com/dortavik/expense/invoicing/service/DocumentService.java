/*
 * Declares the document operations used by invoicing: byte downloads keyed by file hash or by
 * bucket and key, and multipart uploads. It also covers linking documents to an EntityType plus
 * identifier, lookups by type or identifiers, and bulk state changes on DocumentMetaData by id.
 * Files arrive as MultipartFile and leave as byte arrays, while metadata comes back either as
 * DocumentMetaDataDTO or as raw entities. Only uploadFileOnS3 declares a checked IOException.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.expense.invoicing.enums.DocumentSubType;
import com.dortavik.finance.constants.EntityType;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface DocumentService {

    byte[] downloadBase64FileByFileHash(String fileHash);

    byte[] getSampleBoq();

    byte[] getBoqFile(String fileHash);

    /**
     * Takes an array of files but only one identifier, EntityType, DocumentSubType and userName,
     * so every file in a call shares those values. The result is a single DTO list for the whole
     * batch.
     */
    List<DocumentMetaDataDTO> uploadDocument(MultipartFile[] file, String identifier, EntityType entityType,
                                      DocumentSubType batchCreationFile, String userName);

    DocumentMetaDataDTO localUploadDocument(MultipartFile file);

    void attachDocument(List<String> fileHashes, EntityType entityType, String identifier);

    /**
     * This deleteDocument overload targets one file hash under one identifier. The other overload
     * takes an EntityType and a list of identifiers.
     */
    void deleteDocument(String fileHash, String identifier);

    String uploadFileOnS3(MultipartFile multipartFile, String fileHash) throws IOException;

    byte[] downloadFileFromS3(String bucket, String key);

    DocumentMetaDataDTO getDocumentByFileHash(String fileHash);

    void deleteDocument(EntityType entityType, List<String> identifiers);

    void deleteDocumentByTypeAndIdentifier(List<EntityType> documentTypes, String identifier);

    List<DocumentMetaDataDTO> getDocumentByTypeAndIdentifier(List<EntityType> documentTypes, String identifier);

    /**
     * Returns DTOs, while getDocumentsByIdentifierIn takes the same kinds of arguments and returns
     * entities. Use the entity version when the result is to be passed to saveAll, which accepts
     * only entities.
     */
    List<DocumentMetaDataDTO> getDocumentIdentifierIn(EntityType entityType, List<String> uniqueKeyCodes);

    List<DocumentMetaData> getDocumentsByIdentifierIn(EntityType entityType, List<String> identifiers);

    List<DocumentMetaData> getPendingDeletionInactiveDocuments();

    List<DocumentMetaData> getByIdIn(List<Long> ids);

    List<DocumentMetaData> saveAll(Collection<DocumentMetaData> documents);

    void markPendingDeletionManualEstimateDocumentsInactive();

    void markDocumentsDeleted(List<Long> ids);

    /**
     * Takes the same inputs as attachDocument but in a different order, with the identifier placed
     * before the EntityType.
     */
    void setIdentifier(List<String> fileHashes, String identifier, EntityType entityType);

    void associateDocuments(List<DocumentMetaDataDTO> documents, String identifier);

    void duplicateDocuments(List<DocumentMetaDataDTO> documents);
}
