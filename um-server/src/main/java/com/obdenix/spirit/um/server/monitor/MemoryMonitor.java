/*
 * Logs the JVM's total heap and used heap, in kilobytes and at debug level, every five seconds
 * from the moment an instance is built. The constructor creates a one-thread scheduler with its
 * own thread factory and hands it the sampling task. The scheduler is not kept in a field, so it
 * runs for the rest of the process.
 */
package com.obdenix.spirit.um.server.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MemoryMonitor {

    private static final Logger LOGGER = Logger.getLogger(MemoryMonitor.class);

    public MemoryMonitor() {
        // The factory makes the thread a daemon so the monitor never keeps the JVM from exiting.
        // It also drops the thread to minimum priority so sampling gives way to other threads.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread threadToRun = new Thread(r, "monitor_thread");
                if (!threadToRun.isDaemon()) {
                    threadToRun.setDaemon(true);
                }
                if (threadToRun.getPriority() != Thread.MIN_PRIORITY) {
                    threadToRun.setPriority(Thread.MIN_PRIORITY);
                }

                return threadToRun;
            }
        });
        // With fixed delay, the five seconds count from the end of one run to the start of the
        // next. The initial delay of 0 logs a first sample straight away.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Shifting right by 10 divides by 1024 to turn bytes into kilobytes, e.g.
                // 268435456 bytes becomes 262144K. Used memory is the allocated heap minus its
                // free part.
                long totalMemory = Runtime.getRuntime().totalMemory() >> 10;
                long freeMemory = Runtime.getRuntime().freeMemory() >> 10;
                long usedMemory = totalMemory - freeMemory;
                LOGGER.debug("Total Memory: "+totalMemory+"K, " + "Used Memory: "+usedMemory+"K");
            }
        }, 0, 5, TimeUnit.SECONDS);
    }
}
