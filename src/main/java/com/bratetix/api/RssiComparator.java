/*
 * Orders BlueKey objects by descending rssi for BlueScanner's result sort; it casts both
 * arguments, so the list must hold only BlueKey.
 */
package com.bratetix.api;

import com.bratetix.bean.BlueKey;

import java.util.Comparator;

/*
 * 对外部写入的蓝牙信号的强度列表进行排序
 */
final class RssiComparator implements Comparator<Object> {
  	private static int compareByRssiDesc(BlueKey lhs, BlueKey rhs) {
  		return rhs.rssi - lhs.rssi;
  	}
  	
  	/**
  	 * Compares its two arguments for order.  Returns a negative integer,zero, or a positive
  	 * integer as the first argument is less than, equal to, or greater than the second.<p>
  	 *
  	 * @param obj_1 obj1.
  	 * @param obj_2 obj2.
  	 * @return a negative integer, zero, or a positive integer as the first argument is less than,
  	 *         equal to, or greater than the second.
  	 */
  	@Override 
  	public final int compare(Object obj_1, Object obj_2)
	{
		BlueKey lhs = (BlueKey)obj_1;
		BlueKey rhs = (BlueKey)obj_2;
	    // This is rhs minus lhs: compare(-70, -50) gives 20, which places -70 after -50.
	    return rhs.rssi - lhs.rssi;
	}
  }
