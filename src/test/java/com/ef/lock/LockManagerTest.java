package com.ef.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.utils.log.LogFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-ins' file locks: a lock is its owner's until it expires.
 */
class LockManagerTest {

  @Test
  void aLockIsRefusedToAnotherOwnerUntilItExpires(@TempDir Path folder) throws Exception {
    LockManager locks = new LockManager(folder.toString(), LogFactory.getLog(LockManagerTest.class), 1);
    assertTrue(locks.lock("themes", "save"));
    assertFalse(locks.lock("eftoken", "save"));
    assertFalse(locks.unlock("eftoken", "save"));
    assertEquals("themes", locks.getLockOwner());

    Thread.sleep(2100);
    assertTrue(locks.lock("eftoken", "save"));
    assertEquals("eftoken", locks.getLockOwner());
  }

  @Test
  void ofTheOwnersThatLockAtOnceOnlyOneGetsTheLock(@TempDir Path folder) throws Exception {
    ExecutorService callers = Executors.newFixedThreadPool(8);
    for (int round = 0; round < 20; round++) {
      String roundFolder = folder.resolve("round" + round).toString();
      CyclicBarrier atOnce = new CyclicBarrier(8);
      List<Future<Boolean>> granted = new ArrayList<>();
      for (int owner = 0; owner < 8; owner++) {
        String name = "owner" + owner;
        granted.add(callers.submit(() -> {
          LockManager locks = new LockManager(roundFolder, LogFactory.getLog(LockManagerTest.class));
          atOnce.await();
          return locks.lock(name, "save");
        }));
      }
      int owners = 0;
      for (Future<Boolean> lock : granted) {
        owners += lock.get() ? 1 : 0;
      }
      assertEquals(1, owners, "round " + round);
    }
    callers.shutdown();
  }
}
