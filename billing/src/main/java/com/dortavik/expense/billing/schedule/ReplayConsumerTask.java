/*
 * Every 30 minutes, decides from the stored replay log whether the replay listener container
 * should run. A RUNNING log starts the container with the seek-to-beginning flag cleared. A
 * COMPLETE log resets chain-break metadata and restarts the container with the flag set. That
 * restart happens only once replayKickOffDelay hours minus five minutes have passed since the last
 * start.
 */
package com.dortavik.expense.billing.schedule;

import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.dao.mongo.ReplayLogKeyMetadataDao;
import com.dortavik.expense.billing.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.event.consumer.ReplayTopicConsumer;
import com.dortavik.expense.billing.event.listenercontainer.ListenerContainer;
import com.dortavik.expense.billing.service.ReplayContainerLogService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ReplayConsumerTask {

  private static final Logger log = LoggerFactory.getLogger(ReplayConsumerTask.class);

  @Autowired
  @Qualifier("replayListener")
  private ListenerContainer listenerContainer;

  @Autowired private ReplayContainerLogService replayContainerLogService;

  @Autowired private ReplayLogKeyMetadataDao replayLogKeyMetadataDao;

  @Value("${replay.kick.off.delay.hours}")
  private int replayKickOffDelay;

  @Scheduled(fixedRate = 1800000L)
  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  public void startReplayContainer() {
    // Serializes runs on this instance, so two overlapping calls cannot change the seek flag and
    // start the container at the same time.
    synchronized (this) {
      log.info(
          "[EXPENSE_BILLING_REPLAY] - Checking if replay container should be kicked off...");
      ReplayContainerLog replayLog = replayContainerLogService.get();
      switch (replayLog.getStatus()) {
        case RUNNING:
          ReplayTopicConsumer.seekToBeginning.set(Boolean.FALSE);
          listenerContainer.start();
          break;
        case COMPLETE:
          // Skips while the last start was less than the delay minus five minutes ago: with a
          // 24-hour delay and a start at 10:00, a check at 09:50 the next day compares 09:55
          // against 10:00 and skips, while one at 09:56 proceeds.
          if (DateTime.now()
              .minusHours(replayKickOffDelay)
              .plusMinutes(5)
              .isBefore(new DateTime(replayLog.getStartTimestamp()))) {
            log.info(
                "[EXPENSE_BILLING_REPLAY] - Not the right time to trigger replay. Replay last ran"
                    + " on {}. Skipping",
                new DateTime(replayLog.getStartTimestamp()));
            return;
          }
          log.info("[EXPENSE_BILLING_REPLAY] - Yes it should..");
          // The flag is set before the restart, so it is already true when the container comes
          // back up.
          ReplayTopicConsumer.seekToBeginning.set(Boolean.TRUE);
          log.info("[EXPENSE_BILLING_REPLAY] - Chain break reset start....");
          replayLogKeyMetadataDao.resetChainBreak();
          log.info("[EXPENSE_BILLING_REPLAY] - Chain break reset complete.");
          listenerContainer.restart();
          break;
        // Any other status leaves the container as it is.
        default:
          break;
      }
    }
  }
}
