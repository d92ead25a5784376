package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the host's link row: a target row (id) and the source row it came from (sId).
 */
public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
