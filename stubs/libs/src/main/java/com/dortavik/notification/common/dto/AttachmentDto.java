// Stands in for the company notification library (com.dortavik.notification.common), which is not in this repository.
package com.dortavik.notification.common.dto;

import lombok.Data;

/**
 * A file attached to an e-mail; {@code data} travels as base64 in JSON.
 */
@Data
public class AttachmentDto {

  private String name;

  private String type;

  private byte[] data;
}
