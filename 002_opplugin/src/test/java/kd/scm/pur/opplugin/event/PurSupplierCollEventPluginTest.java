/*
 * Tests the supplier audit event plugin, which stores a pur_suppliercoll record for an audited
 * supplier and returns either the new ids or the event id.
 */
package kd.scm.pur.opplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Runner;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;

class PurSupplierCollEventPluginTest {

    @Test
    void auditedSupplierWithoutRecordGetsOne() throws Exception {
        // The second stored record is the new one: supplier 3, number S01, and its key is the only
        // id in the result.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/supplier-audit-event.json");
        List<DynamicObject> colls = Host.all("pur_suppliercoll");
        assertEquals(2, colls.size());
        DynamicObject created = colls.get(1);
        assertEquals(3L, created.getLong("supplier"));
        assertEquals("S01", created.getString("number"));
        assertEquals(Arrays.asList(created.getPkValue()), ((Map<?, ?>) out.get("result")).get("ids"));
    }

    @Test
    void otherEventsAndBadKeysGiveTheEventIdAndInsertNothing() throws Exception {
        Runner.runFile("src/test/resources/jobs/supplier-audit-event.json");
        int before = Host.all("pur_suppliercoll").size();
        // A submit event, and an audit event whose key is not a number, both return the event id
        // 42 and leave the record count unchanged.
        EntityEvent event = new EntityEvent();
        event.setEventId(42L);
        event.setEntityNumber("bd_supplier");
        event.setOperation("submit");
        event.setBusinesskeys(Arrays.asList("5"));
        assertEquals(42L, new PurSupplierCollEventPlugin().handleEvent(event));
        event.setOperation("audit");
        event.setBusinesskeys(Arrays.asList("x"));
        assertEquals(42L, new PurSupplierCollEventPlugin().handleEvent(event));
        assertEquals(before, Host.all("pur_suppliercoll").size());
    }
}
