/*
 * Declares storage and lookup of expense file details: uploading multipart files against an entity
 * code or into an S3 folder, converting and saving records, and finding them by entity identifier,
 * file type, file hash or id. It also declares archiving all files of an entity and downloading
 * one file's bytes by hash.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.ExpenseFileDetailDTO;
import com.dortavik.expense.billing.entity.mysql.ExpenseFileDetail;
import com.dortavik.expense.billing.enums.ExpenseFileType;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ExpenseFileDetailService {

    ExpenseFileDetail upload(MultipartFile file, String entityCode);

    /**
     * This is the only method here that declares IOException, so callers must catch or rethrow it.
     * It returns a String for the uploaded file.
     */
    String uploadFileOnS3(MultipartFile file, String folderName) throws IOException;

    ExpenseFileDetail createFileDetail(MultipartFile file);

    ExpenseFileDetailDTO convert(ExpenseFileDetail expenseFileDetail);
    
    ExpenseFileDetailDTO createAndSave(ExpenseFileDetail expenseFileDetail);

    ExpenseFileDetail save(ExpenseFileDetail expenseFileDetail);
    
    ExpenseFileDetailDTO getByEntityIdentifierAndFileType(String entityIdentifier, ExpenseFileType expenseFileType);
    
    List<ExpenseFileDetailDTO> getByEntityIdentifier(String entityIdentifier);

    ExpenseFileDetailDTO getByFileHash(String fileHash);

    ExpenseFileDetail getFileByFileHash(String fileHash);
    
    void archiveFiles(String entityIdentifier);
    
    byte[] downloadFileByFileHash(String fileHash, String reportName);

    ExpenseFileDetail getById(Long id);


}
