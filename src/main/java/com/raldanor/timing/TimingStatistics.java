package com.raldanor.timing;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The timing samples collected while serving one request, carried from the server to the agent and back, with the
 * agent and RMI times.
 */
public class TimingStatistics implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Every sample, in the order the calls started, including ones still running.
     */
    private final List<TimingSample> samples = new ArrayList<>();
    /**
     * The calls in progress, innermost on top.
     */
    private final Deque<TimingSample> running = new ArrayDeque<>();
    private long agentTime;
    private long rmiTime;

    public TimingStatistics(String name) {
        this.name = name;
    }

    /**
     * Records a sample and makes it the running one.
     */
    public synchronized void push(TimingSample sample) {
        // Listed at once, so toString shows a sample before it is done.
        samples.add(sample);
        running.push(sample);
    }

    /**
     * @return the running sample, which is done
     */
    public synchronized TimingSample pop() {
        // Calls must end in the reverse order they started; popping with nothing running throws
        // NoSuchElementException.
        return running.pop();
    }

    public long getAgentTime() {
        return agentTime;
    }

    public void setAgentTime(long agentTime) {
        this.agentTime = agentTime;
    }

    public void setRmiTime(long rmiTime) {
        this.rmiTime = rmiTime;
    }

    @Override
    public synchronized String toString() {
        // Synchronized so the sample list cannot change while it is formatted.
        return String.format("%s: agent %d ms, rmi %d ms, %s", name, agentTime, rmiTime, samples);
    }
}
