// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailTemplateDTO {

  private String templateCode;

  private String fromEmail;

  private List<String> replyToEmailList;

  private String subject;

  private String body;
}
