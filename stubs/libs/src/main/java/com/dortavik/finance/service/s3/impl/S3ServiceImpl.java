// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.s3.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.service.s3.IS3Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * S3 is a server that cannot be had here: objects are files under the folder named by setting
 * {@code finance.s3.root}, one sub-folder per bucket, the key as the relative path. An object's URL
 * is in S3's path style, {@code https://s3.amazonaws.com/<bucket>/<key>}, and opens the file, not
 * the network.
 */
@Slf4j
@Service
public class S3ServiceImpl implements IS3Service {

  private final File root;

  private final URLStreamHandler objectFiles = new URLStreamHandler() {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      String path = url.getPath().substring(1);
      int slash = path.indexOf('/');
      return file(path.substring(0, slash), path.substring(slash + 1)).toURI().toURL()
          .openConnection();
    }
  };

  public S3ServiceImpl(@Value("${finance.s3.root:${java.io.tmpdir}/expense-s3}") String root) {
    this.root = new File(root);
  }

  @Override
  public URL uploadFile(String bucket, InputStream inputStream, String key)
      throws FileNotFoundException {
    File file = file(bucket, key);
    File folder = file.getParentFile();
    // S3 lets keys a and a/b both hold objects, but here a path is either a file or a folder, so
    // storing either key after the other throws FileNotFoundException.
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new FileNotFoundException("Cannot create folder " + folder);
    }
    try (OutputStream out = new FileOutputStream(file)) {
      StreamUtils.copy(inputStream, out);
    } catch (FileNotFoundException e) {
      throw e;
    } catch (IOException e) {
      throw new AmazonClientException("Cannot store " + bucket + "/" + key, e);
    }
    try {
      return new URL(null, "https://s3.amazonaws.com/" + bucket + "/" + key, objectFiles);
    } catch (MalformedURLException e) {
      throw new AmazonClientException("No URL for " + bucket + "/" + key, e);
    }
  }

  @Override
  public S3Object viewDocumentFromS3(String bucket, String key) {
    File file = file(bucket, key);
    if (!file.isFile()) {
      AmazonS3Exception notFound = new AmazonS3Exception("The specified key does not exist.");
      notFound.setStatusCode(404);
      notFound.setErrorCode("NoSuchKey");
      throw notFound;
    }
    S3Object s3Object = new S3Object();
    s3Object.setBucketName(bucket);
    s3Object.setKey(key);
    s3Object.getObjectMetadata().setContentLength(file.length());
    try {
      s3Object.setObjectContent(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      throw new AmazonClientException("Cannot read " + bucket + "/" + key, e);
    }
    return s3Object;
  }

  @Override
  public boolean removeDocumentFromS3(String bucket, String key) {
    File file = file(bucket, key);
    // As in S3, deleting a missing key succeeds. Unlike S3, a key that is only a prefix of stored
    // keys is a non-empty folder here, so this gives false.
    return !file.exists() || file.delete();
  }

  @Override
  public void close(S3Object s3Object) {
    if (s3Object == null) {
      return;
    }
    try {
      s3Object.close();
    } catch (IOException e) {
      log.warn("Cannot close S3 object {}/{}", s3Object.getBucketName(), s3Object.getKey(), e);
    }
  }

  private File file(String bucket, String key) {
    return new File(new File(root, bucket), key);
  }
}
