// Stand-in for the CMSV6 video SDK's ElementTypeJudgeUtil: null-safe unboxing.
package net.renvonia.common.util;

public class ElementTypeJudgeUtil {
	/** The value, or 0 for null. */
	public static int JudgeIntegerNull(Integer value) {
		return value == null ? 0 : value;
	}
}
