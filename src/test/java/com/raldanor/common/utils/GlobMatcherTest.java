/*
 * Checks GlobMatcher.globMatch: * and ? stay within one path level, braces give alternatives, **
 * also crosses /, and an empty name or a null pattern gives false.
 */
package com.raldanor.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GlobMatcherTest
{
    @Test
    void matchesWildcardsWithinOnePathLevel()
    {
        assertTrue(GlobMatcher.globMatch("report.xml", "*.xml"));
        assertTrue(GlobMatcher.globMatch("data1.csv", "data?.{csv,txt}"));
        assertFalse(GlobMatcher.globMatch("dir/report.xml", "*.xml"));
        assertTrue(GlobMatcher.globMatch("dir/report.xml", "**.xml"));
        assertFalse(GlobMatcher.globMatch("", "*"));
        assertFalse(GlobMatcher.globMatch("a", null));
    }
}
