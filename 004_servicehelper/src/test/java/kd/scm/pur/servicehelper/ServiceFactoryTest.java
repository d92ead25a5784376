/*
 * Checks ServiceFactory's lookup by interface name: an unknown name throws a RuntimeException
 * whose message begins with that name, and a known one gives the same instance when asked again.
 */
package kd.scm.pur.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.scm.pur.service.PurOrderService;

class ServiceFactoryTest {

    @Test
    void unknownNameFailsWithItsName() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertEquals("INoSuchService对应的服务实现未找到", error.getMessage());
    }

    @Test
    void aServiceIsOneInstance() {
        Object service = ServiceFactory.getService("IPurOrderService");
        assertEquals(PurOrderService.class, service.getClass());
        assertSame(service, ServiceFactory.getService("IPurOrderService"));
    }
}
