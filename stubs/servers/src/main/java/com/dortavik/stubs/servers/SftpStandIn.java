// Stands in for the SFTP server of the payment service: Apache MINA SSHD serving one folder over
// SFTP, on loopback, to one user with a password.
package com.dortavik.stubs.servers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpStandIn {

  private static final Logger log = LoggerFactory.getLogger(SftpStandIn.class);

  /** Args: user password port folder host-key-file. */
  public static void main(String[] args) throws Exception {
    String user = args[0];
    String password = args[1];
    int port = Integer.parseInt(args[2]);
    Path root = Files.createDirectories(Paths.get(args[3]).toAbsolutePath());

    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setPort(port);
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(args[4])));
    // Only this one user and password are accepted; no public-key authenticator is set, so
    // key-based logins are refused.
    server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root));
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        server.stop(true);
      } catch (Exception e) {
        log.warn("SFTP stand-in stop failed", e);
      }
    }));
    log.info("SFTP stand-in on 127.0.0.1:{}, user {}, folder {}", port, user, root);
    Thread.currentThread().join();
  }
}
