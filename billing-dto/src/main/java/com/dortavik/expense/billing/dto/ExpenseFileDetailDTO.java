/*
 * Metadata of one stored file: the entity it belongs to, name, hash, ExpenseFileType, uploader and
 * upload time as a Long.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.ExpenseFileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExpenseFileDetailDTO {

  private String entityIdentifier;
  private String fileName;
  private String fileHash;
  private ExpenseFileType fileType;
  private String uploadedBy;
  private Long uploadedAt;
}
