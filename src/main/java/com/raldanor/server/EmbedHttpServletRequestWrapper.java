package com.raldanor.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A wrapper for an {@link HttpServletRequest} which can override its parameters returned by {@link #getParameter(String)} or
 * related methods.
 */
public class EmbedHttpServletRequestWrapper extends HttpServletRequestWrapper {

  private final Map<String, String[]> parameters;

  public EmbedHttpServletRequestWrapper(HttpServletRequest request, String uri, Map<String, String[]> parameters) {
    super(request);

    if (uri == null) {
      throw new IllegalArgumentException("Null uri");
    }

    if (parameters == null) {
      parameters = new HashMap<String, String[]>();
    }

    // The caller's map is kept, not copied. Adding "_uri" below therefore also changes the
    // caller's map, and replaces any "_uri" it already held.
    this.parameters = parameters;
    this.parameters.put("_uri", new String[] { uri });
  }

  @Override
  public String getParameter(final String name) {
    String parameter = null;

    if (name != null) {

      // Check whether we have an overriding parameter first
      final String[] values = parameters.get(name);
      // An empty override array counts as absent here, although getParameterValues returns it as
      // is.
      if ((values != null) && (values.length > 0)) {
        parameter = values[0];
      }

      // Use standard HTTP request parameter (except EF_REUSE_SPOOLER)
      if ((parameter == null) && !"EF_REUSE_SPOOLER".equals(name)) {
        parameter = super.getParameter(name);
      }
    }

    return parameter;
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    final Map<String, String[]> superParameterMap = super.getParameterMap();
    // A new map is built on every call. Overrides go in first, so they win when a name also exists
    // in the HTTP request.
    final Map<String, String[]> parameterMap = new HashMap<String, String[]>(parameters.size() + superParameterMap.size());

    // The overriding parameters
    parameterMap.putAll(parameters);

    // Also add regular HTTP parameters, ignoring EF_REUSE_SPOOLER
    final Set<String> keySet = superParameterMap.keySet();
    for (String key : keySet) {
      if (!"EF_REUSE_SPOOLER".equals(key) && !parameterMap.containsKey(key)) {
        parameterMap.put(key, superParameterMap.get(key));
      }
    }

    return parameterMap;
  }
  
  @Override
  public Enumeration<String> getParameterNames() {
    // Built from the merged map, so the names match getParameterMap, including "_uri" and without
    // EF_REUSE_SPOOLER from the HTTP request.
    return Collections.enumeration(getParameterMap().keySet());
  }

  @Override
  public String[] getParameterValues(final String name) {
    String[] parameterValues = null;

    if (name != null) {
      // Check whether there is an overriding parameter first
      parameterValues = parameters.get(name);

      // Use standard HTTP parameter (except EF_REUSE_SPOOLER, see getParameter)
      if ((parameterValues == null) && !"EF_REUSE_SPOOLER".equals(name)) {
        parameterValues = super.getParameterValues(name);
      }
    }

    return parameterValues;
  }
}
