/*
 * Immutable holder of a path and two flags saying whether it is a redirect and whether it can be
 * included; only code in this package can construct it.
 */
package com.raldanor.server.utils;

public class PathInformation {
	
	private final String path ;
	private final boolean isRedirect;
	private final boolean canBeInlcuded;
	
	PathInformation(final String path, final boolean isRedirect, final boolean canBeInlcuded) {
		this.path = path; 
		this.isRedirect = isRedirect;
		this.canBeInlcuded = canBeInlcuded;
	}
	
	/**
	 * Prints all three fields, as in PathInformation[path=/x, isRedirect=false,
	 * canBeInlcuded=true].
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PathInformation[");
		builder.append("path=");
		builder.append(path);
		builder.append(", isRedirect=");
		builder.append(isRedirect);
		builder.append(", canBeInlcuded=");
		builder.append(canBeInlcuded);
		builder.append("]");
		return builder.toString();
	}
	
	public String path() {
		return path;
	}
	
	public boolean isRedirect() {
		return isRedirect;
	}
	
	public boolean canBeInlcuded() {
		return canBeInlcuded;
	}
}
