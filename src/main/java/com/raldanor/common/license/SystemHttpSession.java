package com.raldanor.common.license;

import com.raldanor.server.SynthesizedHttpServletRequest;

import java.util.UUID;

import javax.servlet.ServletContext;

/**
 * The in-memory session of the system itself, owner of the license tokens
 * that the system (not a user) holds. It never expires and belongs to no
 * servlet context.
 */
public class SystemHttpSession extends SynthesizedHttpServletRequest.SynthesizedHttpSession {
    /**
     * Random for each instance, so two system sessions do not share an id or the tokens held under
     * it.
     */
    private final String id = "system-" + UUID.randomUUID();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ServletContext getServletContext() {
        // Belongs to no servlet context, so callers must accept null here.
        return null;
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
