/*
 * Builds and starts an embedded Hazelcast cluster member from injected properties.
 * getHazelcastInstance calls getConfig, which combines the group name and password with the
 * network settings. The network settings embed a join configuration chosen by
 * service.discovery.enabled. With discovery off, the member joins over TCP/IP with localhost as
 * its only listed member. With it on, the member finds peers on AWS by IAM role, region and
 * instance tag. Multicast is disabled either way.
 */
package com.dortavik.expense.invoicing.config;

import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HazelcastConfig {

  /**
   * Public name constants; within this class only LOCALHOST is read.
   */
  public static final String ESTIMATE_MATCHING = "estimateMatching";
  public static final String PRIME_LOCATIONS = "primeLocations";
  public static final String ZOOM_LOCATIONS = "zoomLocations";
  public static final String EXPENSE_COMPONENTS = "expenseComponents";
  public static final String SSO_TOKEN = "ssoToken";

  public static final String LOCALHOST = "localhost";

  @Value("${hazelcast.group.name}")
  private String groupName;

  @Value("${hazelcast.group.password}")
  private String groupPassword;

  @Value("${hazelcast.network.port}")
  private Integer networkPort;

  @Value("${hazelcast.network.port.autoincrement}")
  private boolean networkPortAutoIncrement;

  @Value("${hazelcast.member.connection.timeout}")
  private Integer connectionTimeout;

  @Value("${hazelcast.ttl}")
  private Integer timeToLive;

  @Value("${hazelcast.backup.count}")
  private Integer backupCount;

  @Value("${aws.iam.role}")
  private String iamRole;

  @Value("${service.discovery.enabled}")
  private boolean serviceDiscoveryEnabled;

  @Value("${aws.region}")
  private String awsRegion;

  @Value("${aws.tag.key}")
  private String awsTagKey;

  @Value("${aws.tag.value}")
  private String awsTagValue;

  /**
   * Creating the instance here makes the member form or join its cluster while the Spring context
   * is built, so a join failure surfaces at startup.
   */
  @Bean(name = "hazelcastInstance")
  public HazelcastInstance getHazelcastInstance() {
    return Hazelcast.newHazelcastInstance(getConfig());
  }


  public Config getConfig() {
    Config config = new Config();
    config.setGroupConfig(getGroupConfig());
    config.setNetworkConfig(getNetworkConfig());
    return config;
  }

  private GroupConfig getGroupConfig() {
    return new GroupConfig(groupName, groupPassword);
  }

  private NetworkConfig getNetworkConfig() {
    NetworkConfig networkConfig = new NetworkConfig();
    networkConfig.setPort(networkPort);
    // With auto-increment on, a member whose configured port is taken tries the following ports,
    // letting several members share one host.
    networkConfig.setPortAutoIncrement(networkPortAutoIncrement);
    networkConfig.setJoin(getJoinConfig());
    return networkConfig;
  }

  private JoinConfig getJoinConfig() {
    MulticastConfig multicastConfig = new MulticastConfig();
    multicastConfig.setEnabled(false);
    TcpIpConfig tcpIpConfig = new TcpIpConfig();
    JoinConfig joinConfig = new JoinConfig();
    // Exactly one join mechanism ends up enabled: TCP/IP with a fixed member list when discovery
    // is off, AWS otherwise.
    if (!serviceDiscoveryEnabled) {
      List<String> members = new ArrayList<String>();
      members.add(LOCALHOST);
      tcpIpConfig.setEnabled(true);
      tcpIpConfig.setMembers(members);
      // This timeout applies only to TCP/IP joining; the AWS branch leaves its own settings at
      // their defaults.
      tcpIpConfig.setConnectionTimeoutSeconds(connectionTimeout);
    } else {
      // The TCP/IP config is still attached below, but disabled so it cannot compete with AWS
      // discovery.
      tcpIpConfig.setEnabled(false);
      AwsConfig awsConfig = new AwsConfig();
      awsConfig.setEnabled(true);
      awsConfig.setIamRole(iamRole).setRegion(awsRegion).setTagKey(awsTagKey).setTagValue
          (awsTagValue);
      joinConfig.setAwsConfig(awsConfig);

    }
    joinConfig.setMulticastConfig(multicastConfig);
    joinConfig.setTcpIpConfig(tcpIpConfig);
    return joinConfig;
  }
}
