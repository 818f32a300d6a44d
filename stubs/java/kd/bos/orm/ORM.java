// Stand-in of the platform's ORM: hands out fresh ids.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }
}
