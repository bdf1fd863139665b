/*
 * Declares one upload call that takes a file name, a MIME type and raw bytes, and returns a
 * String.
 */
package com.dortavik.expense.invoicing.service;

public interface CommonHelperService {
    String uploadFile(String fileName, String mimeType, byte[] bytes);
}
