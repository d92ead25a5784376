/*
 * Pins the rules of CommonUtils.isNull and isRealChanged for arrays, maps, buffers, numbers,
 * entities and locale values.
 */
package kd.scm.pur.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;

class CommonUtilsTest {

    @Test
    void isNullCountsOnlyEmptyValues() {
        assertTrue(CommonUtils.isNull(new DynamicObject[0]));
        assertTrue(CommonUtils.isNull(Collections.emptyMap()));
        assertTrue(CommonUtils.isNull(new StringBuffer()));
        // A blank string and an empty int array both count as not null.
        assertFalse(CommonUtils.isNull(" "));
        assertFalse(CommonUtils.isNull(new int[0]));
    }

    @Test
    void isRealChangedRules() {
        // Numbers that differ only in scale are not a real change.
        assertFalse(CommonUtils.isRealChanged(new ChangeData(new BigDecimal("1.0"), new BigDecimal("1.00"))));
        assertTrue(CommonUtils.isRealChanged(new BigDecimal("1"), "2"));
        assertTrue(CommonUtils.isRealChanged(null, "x"));
        assertFalse(CommonUtils.isRealChanged(1, 2L));
        DynamicObject a = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_supplier"), 5L);
        DynamicObject b = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_supplier"), 5L);
        // Two entities of one type with the same primary key 5 count as unchanged.
        assertFalse(CommonUtils.isRealChanged(a, b));
        // Two empty locale values count as changed, while two holding "x" do not.
        assertTrue(CommonUtils.isRealChanged(new OrmLocaleValue(), new OrmLocaleValue()));
        assertFalse(CommonUtils.isRealChanged(new OrmLocaleValue("x"), new OrmLocaleValue("x")));
    }
}
