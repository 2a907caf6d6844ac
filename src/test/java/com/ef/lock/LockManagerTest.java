/*
 * Runs one LockManager on a temporary folder. The first owner takes the lock, a second owner can
 * neither take nor release it, and the first stays the recorded owner.
 */
package com.ef.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.utils.log.LogFactory;

import java.nio.file.Path;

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

    // The manager was built with 1 as its last argument, and 2.1 seconds later the lock has
    // expired and passes to the second owner.
    Thread.sleep(2100);
    assertTrue(locks.lock("eftoken", "save"));
    assertEquals("eftoken", locks.getLockOwner());
  }
}
