/*
 * Reports the current process ID and the process CPU load through the JVM's management beans.
 */
package org.seltanex.rawio;

import java.lang.management.ManagementFactory;

/**
 * CPU情報.
 */
public class Cpu {

	/**
	 * プロセスIDを取得.
	 * 
	 * @return int プロセスIDが返されます.
	 */
	public static final int getProcessId() {
		return (int) ProcessHandle.current().pid();
	}

	/**
	 * CPU使用率を取得.
	 * 
	 * @return double このプロセスのCPU使用率(%)が返されます(取得できない場合は-1).
	 */
	public static final double useCpu() {
		if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean) {
			double ret = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
					.getProcessCpuLoad();
			// The bean gives a fraction from 0 to 1, or a negative value when unavailable, so 0.25
			// becomes 25.0 and any negative becomes -1.
			return ret < 0D ? -1D : ret * 100D;
		}
		return -1D;
	}
}
