/*
 * Two static checks. isNull treats null and empty strings, string buffers, collections, object
 * arrays and maps as empty. isRealChanged decides whether an edited value really differs: decimals
 * are compared numerically, base-data objects by primary key, localized text by its current-locale
 * value, and anything else with equals.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 通用工具类
 * 
 */
public class CommonUtils {

	/**
	 * 日志
	 */
	private final static Log log = LogFactory.getLog(CommonUtils.class);

	/**
	 *
	 * 1. null 2. 字符串（String，StringBuffer）长度为零; 3. list, array, map, set 容量为零.
	 *
	 * @param o o
	 * @return boolean
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		}

		// A string of spaces has nonzero length and so is not reported as empty.
		if ((o instanceof String) && (((String) o).length() == 0)) {
			return true;
		}

		if ((o instanceof StringBuffer) && (((StringBuffer) o).length() == 0)) {
			return true;
		}

		if ((o instanceof List) && (((List) o).isEmpty())) {
			return true;
		}

		if ((o instanceof Collection) && (((Collection) o).isEmpty())) {
			return true;
		}

		// Primitive arrays such as int[] are not Object[], so an empty one still returns false.
		if ((o instanceof Object[]) && (((Object[]) o).length == 0)) {
			return true;
		}

		if ((o instanceof Map) && (((Map) o).size() == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * @desc 判断数据是否发生变化(有时oldValue为null)
	 * @param changeSet 变更数据
	 */
	public static boolean isRealChanged(ChangeData changeSet) {
		if (changeSet == null) {
			return false;
		}
		Object oldObject = changeSet.getOldValue();
		Object newObject = changeSet.getNewValue();
		return isRealChanged(oldObject, newObject);
	}

	/**
	 * @desc 判断数据是否发生变化(有时oldObject为null)
	 * @param oldObject 旧值
	 * @param newObject 新值
	 */
	public static boolean isRealChanged(Object oldObject, Object newObject) {
		// Both null means no change; exactly one null means a change.
		if(oldObject == null && newObject == null){
            return false;
        }
        if(oldObject == null){
            return true;
        }
        if(newObject == null){
            return true;
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as unchanged. A String new value is
        // parsed first, so "2" against 2.00 is unchanged, while a non-numeric string makes new
        // BigDecimal throw NumberFormatException.
        if (oldObject instanceof BigDecimal) {
			if (newObject instanceof BigDecimal && ((BigDecimal) oldObject).compareTo((BigDecimal) newObject) != 0) {
				return true;
			} else if (newObject instanceof String) {
				return (((BigDecimal) oldObject).compareTo(new BigDecimal(newObject.toString())) != 0);
			}
			// Any other new-value type, for example an Integer against a BigDecimal, is reported
			// as unchanged.
			return false;
		}
		// The new value must be of the old value's class or a subclass; old Integer 1 against new
		// Long 2 returns false.
		if (!oldObject.getClass().isAssignableFrom(newObject.getClass())) {
			return false;
		}
		if (newObject instanceof DynamicObject) {
			// Two loads of the same record have equal primary keys and count as unchanged even if
			// other fields differ.
			return !((DynamicObject)newObject).getPkValue().equals(((DynamicObject)oldObject).getPkValue());
		} else if (newObject instanceof OrmLocaleValue && oldObject instanceof OrmLocaleValue) {
			// A null locale value on either side counts as a change, even when both are null.
			if (((OrmLocaleValue) newObject).getLocaleValue() == null) {
				return true;
			}
			if (((OrmLocaleValue) oldObject).getLocaleValue() == null) {
				return true;
			}
			return !((OrmLocaleValue) oldObject).getLocaleValue().equals(((OrmLocaleValue) newObject).getLocaleValue());
		} else {
			return !oldObject.equals(newObject);
		}
	}
}
