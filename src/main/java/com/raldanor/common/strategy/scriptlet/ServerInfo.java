/*
 * Captures a snapshot of one cluster member's JVM and operating-system metrics so it can be
 * serialized and sent to other members. The local factory reads the runtime, memory and
 * operating-system management beans once and copies every value into plain fields. The error
 * factory records only a host and an ERROR status. Objects are built only through these two static
 * factories, and the getters just return the stored values, so a snapshot never refreshes itself.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

/**
 * Wrapper class that collects informations about a server in the cluster.
 */
public class ServerInfo implements Serializable {
    
    /**
     * Keeping this id fixed lets snapshots exchanged between members deserialize as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 7400403175765218588L;
    
    /**
     * Outcome of collecting the snapshot: OK once the management beans were read, ERROR for a host
     * that was recorded through the error factory.
     */
    public static enum Status {

        OK,

        ERROR;

    }

    private Status status;

    /**
     * The host identifier; for local snapshots it comes from the provider's local member, and it
     * is the only field set in an error snapshot.
     */
    private final String host;

    private long uptime;

    private long startTime;

    private String vmName;

    private String vmVendor;

    private String vmVersion;

    private String specName;

    private String specVendor;

    private String specVersion;

    /**
     * Heap figures are in bytes as reported by MemoryUsage; heapMax is -1 when the JVM has no
     * defined maximum.
     */
    private long heapMax;

    private long heapUsed;

    private long heapCommitted;

    private long heapInitial;

    private int objectPendingFinalizationCount;

    /**
     * Negative when the platform cannot report a load average.
     */
    private double systemLoadAverage;

    private long freePhysicalMemory;

    private long processCpuTime;

    private long committedVirtualMemorySize;

    private long freeSwapSpaceSize;

    private long totalPhysicalMemorySize;

    private long totalSwapSpaceSize;

    /**
     * CPU loads are fractions between 0.0 and 1.0, or negative when the value is unavailable; for
     * example 0.25 means a quarter of the available CPU.
     */
    private double processCpuLoad;

    private double systemCpuLoad;

    public static ServerInfo newLocalServer() {
        // The provider is looked up through Utils before any metric is read, so a failed lookup
        // stops the snapshot before it is built.
        return newLocalServer(Utils.locate(DistributedDataStructureProvider.class));
    }

    public static ServerInfo newLocalServer(
            DistributedDataStructureProvider ddsp) {
        // Every value is read at call time, so the result reflects the moment of this call and
        // nothing later.
        ServerInfo serverInfo = new ServerInfo(ddsp.getLocalMember());
        serverInfo.retrieveData(ManagementFactory.getRuntimeMXBean(),
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage(),
                ManagementFactory.getMemoryMXBean(),
                ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class));
        return serverInfo;
    }

    public static ServerInfo newErrorServer(String host) {
        // All metric fields keep their Java defaults (zero or null), so callers should check the
        // status before reading them.
        ServerInfo serverInfo = new ServerInfo(host);
        serverInfo.status = Status.ERROR;
        return serverInfo;
    }

    private ServerInfo(final String host) {
        this.host = host;
    }

    @SuppressWarnings("restriction")
    private void retrieveData(final RuntimeMXBean runtimeProxy,
            final MemoryUsage heapMemoryUsage, final MemoryMXBean memoryMXBean,
            final OperatingSystemMXBean platformMXBean) {
        uptime = runtimeProxy.getUptime();
        startTime = runtimeProxy.getStartTime();
        vmName = runtimeProxy.getVmName();
        vmVendor = runtimeProxy.getVmVendor();
        vmVersion = runtimeProxy.getVmVersion();
        specName = runtimeProxy.getSpecName();
        specVendor = runtimeProxy.getSpecVendor();
        specVersion = runtimeProxy.getSpecVersion();
        heapMax = heapMemoryUsage.getMax();
        heapUsed = heapMemoryUsage.getUsed();
        heapCommitted = heapMemoryUsage.getCommitted();
        heapInitial = heapMemoryUsage.getInit();
        objectPendingFinalizationCount = memoryMXBean.getObjectPendingFinalizationCount();
        processCpuLoad = platformMXBean.getProcessCpuLoad();
        systemCpuLoad = platformMXBean.getSystemCpuLoad();
        systemLoadAverage = platformMXBean.getSystemLoadAverage();
        freePhysicalMemory = platformMXBean.getFreePhysicalMemorySize();
        processCpuTime = platformMXBean.getProcessCpuTime();
        committedVirtualMemorySize = platformMXBean.getCommittedVirtualMemorySize();
        freeSwapSpaceSize = platformMXBean.getFreeSwapSpaceSize();
        totalPhysicalMemorySize = platformMXBean.getTotalPhysicalMemorySize();
        totalSwapSpaceSize = platformMXBean.getTotalSwapSpaceSize();
        // Set last, so OK is recorded only after every bean value has been copied without an
        // exception.
        status = Status.OK;
    }

    // Getters

    public Status getStatus() {
        return status;
    }

    public String getHost() {
        return host;
    }

    public long getUptime() {
        return uptime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getVmName() {
        return vmName;
    }

    public String getVmVendor() {
        return vmVendor;
    }

    public String getVmVersion() {
        return vmVersion;
    }

    public String getSpecName() {
        return specName;
    }

    public String getSpecVendor() {
        return specVendor;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public long getHeapMax() {
        return heapMax;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public long getHeapCommitted() {
        return heapCommitted;
    }

    public long getHeapInitial() {
        return heapInitial;
    }

    public int getObjectPendingFinalizationCount() {
        return objectPendingFinalizationCount;
    }

    public double getSystemLoadAverage() {
        return systemLoadAverage;
    }

    public long getFreePhysicalMemory() {
        return freePhysicalMemory;
    }

    public long getProcessCpuTime() {
        return processCpuTime;
    }

    public long getCommittedVirtualMemorySize() {
        return committedVirtualMemorySize;
    }

    public long getFreeSwapSpaceSize() {
        return freeSwapSpaceSize;
    }

    public long getTotalPhysicalMemorySize() {
        return totalPhysicalMemorySize;
    }

    public long getTotalSwapSpaceSize() {
        return totalSwapSpaceSize;
    }

    public double getProcessCpuLoad() {
        return processCpuLoad;
    }

    public double getSystemCpuLoad() {
        return systemCpuLoad;
    }

}
