package kd.bos.servicehelper;

import host.Host;

/**
 * Stand-in for the host's id generation, from the store's one long sequence.
 */
public class DBServiceHelper {

    public static String genStringId() {
        return String.valueOf(Host.nextId());
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.nextId();
        }
        return ids;
    }
}
