/*
 * Builds and starts the application's embedded Hazelcast member from injected properties.
 * getHazelcastInstance asks getConfig for a fresh Config, which it assembles from three parts: the
 * group credentials, the network settings with their join strategy, and one list definition for
 * SSO tokens. The join strategy depends on the active Spring profile. Outside "production",
 * members find each other over TCP/IP on localhost; in "production", they use AWS discovery
 * filtered by tag. Multicast is switched off in both cases.
 */
package com.dortavik.expense.billing.config;

import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ListConfig;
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
public class HazelCastConfig {

  public static final String SSO_TOKEN = "ssoToken";
  public static final String VENDOR = "vendor";
  public static final String PRIME_LOCATIONS = "primeLocations";
  public static final String ZOOM_LOCATIONS = "zoomLocations";
  public static final String RLH_FEEDER_VEHICLE = "rlhFeederVehicle";
  /**
   * Cap applied to the "ssoToken" list in getSSOListConfig, so that distributed list can hold at
   * most one element.
   */
  private static final int ssoMaxListSize = 1;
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
  @Value("${hazelcast.vehicleTypeName.map.size}")
  private Integer vehicleTypeNamesMapSize;
  @Value("${hazelcast.vehicleTypeCode.map.size}")
  private Integer vehicleTypeCodesMapSize;
  @Value("${hazelcast.locationCode.map.size}")
  private Integer locationCodeMapSize;
  @Value("${hazelcast.state.map.size}")
  private Integer stateMapSize;
  @Value("${aws.iam.role}")
  private String iamRole;
  @Value("${aws.region}")
  private String awsRegion;
  @Value("${aws.tag.key}")
  private String awsTagKey;
  @Value("${aws.tag.value}")
  private String awsTagValue;
  /**
   * The trailing colon gives an empty default, so startup does not fail when no profile property
   * is set; an empty value takes the non-production join path.
   */
  @Value("${spring.profiles.active:}")
  private String activeProfile;

  @Bean(name = "hazelcastInstance")
  public HazelcastInstance getHazelcastInstance() {
    // Creating the member here makes it try to join the cluster during context startup, using the
    // config built below.
    return Hazelcast.newHazelcastInstance(getConfig());
  }

  public Config getConfig() {
    Config config = new Config();
    config.setGroupConfig(getGroupConfig());
    config.setNetworkConfig(getNetworkConfig());
    config.addListConfig(getSSOListConfig());
    return config;
  }

  private GroupConfig getGroupConfig() {
    return new GroupConfig(groupName, groupPassword);
  }

  private NetworkConfig getNetworkConfig() {
    NetworkConfig networkConfig = new NetworkConfig();
    networkConfig.setPort(networkPort);
    // With auto-increment on, Hazelcast tries the following ports when networkPort is already
    // taken, which lets several members run on one host.
    networkConfig.setPortAutoIncrement(networkPortAutoIncrement);
    networkConfig.setJoin(getJoinConfig());
    return networkConfig;
  }

  private JoinConfig getJoinConfig() {
    MulticastConfig multicastConfig = new MulticastConfig();
    multicastConfig.setEnabled(false);
    // A JVM system property is read first and the injected value is only the fallback. The check
    // below compares the whole string, so "production" or "PRODUCTION" selects AWS join, but a
    // list such as "production,schedule" does not match and takes the TCP/IP path.
    String profile = System.getProperty("spring.profiles.active", activeProfile);

    TcpIpConfig tcpIpConfig = new TcpIpConfig();
    JoinConfig joinConfig = new JoinConfig();

    if (!"production".equalsIgnoreCase(profile)) {
      List<String> members = new ArrayList<>();
      //all hazelcast instances will ask this address where rest instances are.
      members.add("localhost");
      //try to connect to hosts defined in members.
      tcpIpConfig.setEnabled(true);
      tcpIpConfig.setMembers(members);
      // Seconds Hazelcast waits while connecting to the listed members during the join.
      tcpIpConfig.setConnectionTimeoutSeconds(connectionTimeout);

    } else {
      //With AWS join the member addresses are collected at startup using the Amazon API,
      //filtered by tag key / value.
      tcpIpConfig.setEnabled(false);
      AwsConfig awsConfig = new AwsConfig();
      awsConfig.setEnabled(true);
      awsConfig.setIamRole(iamRole).
          setRegion(awsRegion).
          setTagKey(awsTagKey).setTagValue(awsTagValue);
      joinConfig.setAwsConfig(awsConfig);
    }
    // Both branches reach these two calls, so the returned JoinConfig always has multicast
    // disabled and TCP/IP either pointing at localhost or disabled.
    joinConfig.setMulticastConfig(multicastConfig);
    joinConfig.setTcpIpConfig(tcpIpConfig);
    return joinConfig;
  }


  private ListConfig getSSOListConfig() {
    ListConfig listConfig = new ListConfig();
    // backupCount copies of the list are kept on other members, so the stored token survives the
    // loss of that many members.
    listConfig.setBackupCount(backupCount);
    listConfig.setName(SSO_TOKEN);
    listConfig.setMaxSize(ssoMaxListSize);
    return listConfig;
  }


}
