/*
 * Implements MultipartFile over a byte array held in memory, so bytes built in code can be passed
 * wherever an uploaded file is accepted.
 */
package com.dortavik.expense.billing.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.web.multipart.MultipartFile;

public class BASE64DecodedMultipartFile implements MultipartFile {

  private final String name;
  private final String originalFilename;
  private final String contentType;
  private final byte[] content;

  public BASE64DecodedMultipartFile(String name, String originalFilename, String contentType,
      byte[] content) {
    this.name = name;
    this.originalFilename = originalFilename;
    this.contentType = contentType;
    // A null array becomes an empty one, so isEmpty returns true and getSize returns 0 instead of
    // throwing NullPointerException.
    this.content = content == null ? new byte[0] : content;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getOriginalFilename() {
    return originalFilename;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public boolean isEmpty() {
    return content.length == 0;
  }

  @Override
  public long getSize() {
    return content.length;
  }

  @Override
  public byte[] getBytes() {
    // Returns the stored array itself, so a caller who changes it also changes this file's
    // content.
    return content;
  }

  @Override
  public InputStream getInputStream() {
    // Each call opens a new stream positioned at the start, so the content can be read more than
    // once.
    return new ByteArrayInputStream(content);
  }

  @Override
  public void transferTo(File dest) throws IOException {
    // Creates or overwrites dest with the whole content, and closes the stream even if the write
    // fails.
    try (OutputStream out = new FileOutputStream(dest)) {
      out.write(content);
    }
  }
}
