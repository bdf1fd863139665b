// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.s3;

import com.amazonaws.services.s3.model.S3Object;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

/**
 * Object storage (S3): objects are stored, read and removed by bucket and key.
 */
public interface IS3Service {

  /** Stores the stream under the key and returns the object's URL. */
  URL uploadFile(String bucket, InputStream inputStream, String key) throws FileNotFoundException;

  /** The stored object; an {@code AmazonS3Exception} (404, NoSuchKey) when there is none. */
  S3Object viewDocumentFromS3(String bucket, String key);

  /** Removes the object; false when it could not be removed. */
  boolean removeDocumentFromS3(String bucket, String key);

  /** Closes the object's content stream. */
  void close(S3Object s3Object);
}
