package org.ralratia.common.util;

/**
 * 条件判断类
 */
public final class ConditionUtil {
	private ConditionUtil(){

	}

	/**
	 * 如果对象为null则报NullPointerException异常
	 * 
	 * @param obj
	 */
	public static <T> void verifyNotNull(T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
	}
	
	/**
	 * 如果对象为null则报NullPointerException异常
	 * 
	 * @param obj
	 * @param message 异常附带的信息
	 */
	public static <T> void verifyNotNull(T obj, String message) {
		if (obj == null) {
			throw new NullPointerException(message);
		}
	}

	/**
	 * 如果对象为null返回true，否则返回false
	 * 
	 * @param obj
	 */
	public static <T> boolean isNull(T obj) {
		if (obj == null) {
			return true;
		}
		return false;
	}

	/**
	 * 如果对象不为null返回true，否则返回false
	 * 
	 * @param obj
	 */
	public static <T> boolean isNotNull(T obj) {
		if (obj != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断两对象是否相等
	 * @param o1
	 * @param o2
	 */
	public static <T> boolean equals(T o1, T o2) {
		// Identity check also covers both being null, so two nulls count as equal.
		if(o1 == o2){
			return true;
		}
		// A null o1 with a non-null o2 falls through to false.
		if(o1!=null&&o1.equals(o2)){
			return true;
		}
		return false;
	}

	/**
	 * 验证运行环境
	 * @param state 环境如果满足，该值为true,否则为false
	 * @param ex 验证失败时抛出的异常
	 */
	public static void verifyState(boolean state, RuntimeException ex) {
		if(!state){
			// The caller builds this exception before the call, even when state holds.
			throw ex;
		}
	}
}
