// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto;

import org.springframework.web.multipart.MultipartFile;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RemarkDTO {

  private Long id;
  private String entityName;
  private String entityIdentifier;
  private String remark;
  private String username;
  private Long createdAt;
  private String fileHash;
  private String originalFileName;
  private MultipartFile attachment;
}
