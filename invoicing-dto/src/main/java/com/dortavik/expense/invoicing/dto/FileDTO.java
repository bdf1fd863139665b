/*
 * Lombok data holder for a file's name, content type and raw bytes.
 */
package com.dortavik.expense.invoicing.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FileDTO {

  private String fileName;
  private String contentType;
  private byte[] content;
}
