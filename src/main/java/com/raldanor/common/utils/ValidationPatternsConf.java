/*
 * Loads named validation patterns from the optional validation-patterns.conf once, on the first
 * getInstance call, through a lazily initialised holder class. getPattern returns the configured
 * pattern for a key, or the key itself when none is configured, so callers may pass either a name
 * or a literal pattern. Load failures are logged rather than thrown, so getInstance still returns
 * an instance.
 */
package com.raldanor.common.utils;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;

/**
 * Contains the validation patterns
 */
public class ValidationPatternsConf {
	private ValidationPatternsConf() {
		try {
			validationPatterns.setSource(Utils.loadOptionalConfSources(VALIDATION_PATTERNS_FILE));
		} catch (IOException | Error e) {
			getLog().error("Error loading " + VALIDATION_PATTERNS_FILE, e);
		}
	}
	
	private static class SingletonHelper {
		private static final ValidationPatternsConf INSTANCE = new ValidationPatternsConf();
	}

	public static ValidationPatternsConf getInstance() {
		return SingletonHelper.INSTANCE;
	}

	private static final String VALIDATION_PATTERNS_FILE = "validation-patterns.conf";
    /**
     * Field initialisers run before the constructor body, so the constructor's setSource call sees
     * this object.
     */
    final RaldanorProperties validationPatterns = new RaldanorProperties(false);
    
	public final String getPattern(String pattern) {
		String valPattern = validationPatterns.getProperty(pattern);
		return valPattern != null ? valPattern : pattern;
	}
	
	private static Log getLog() {
        return LogFactory.getLog(ValidationPatternsConf.class);
    }
}
