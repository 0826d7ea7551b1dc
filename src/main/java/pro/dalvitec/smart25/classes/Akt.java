/*
 * Holds one Akt record tied to a Section and a Contract, with status, type and personal id, plus a
 * list of AktFull entries locating floor, room, ceiling and kv ids each with its own status. The
 * constants give the type and status codes stored in the int fields.
 */
package pro.dalvitec.smart25.classes;

import java.util.ArrayList;
import java.util.List;

public class Akt {

    public long id = 0;
    public Section section;
    public Contract contract;
    public int status;
    public int type;
    public long personalId;

    /**
     * An inner, non-static class, so each AktFull instance needs an enclosing Akt.
     */
    public class AktFull {
        public long floorId;
        public long roomId;
        public long ceilingId;
        public long kvId;
        public int status;
    }

    public List<AktFull> full = new ArrayList<>();

    public static final int AKT_TYPE_NONE = 0;
    public static final int AKT_TYPE_READY = 1;
    public static final int AKT_TYPE_COMPLETE = 2;

    /**
     * Status codes are sparse and not in numeric step order; DELETED is the only negative one.
     */
    public static final int AKT_STATUS_NEW = 10;
    public static final int AKT_STATUS_SAVED = 20;
    public static final int AKT_STATUS_SEND_TO_EMAIL = 50;
    public static final int AKT_STATUS_WAITING = 100;
    public static final int AKT_STATUS_ACCEPT = 1000;
    public static final int AKT_STATUS_ROLLBACK = 200;
    public static final int AKT_STATUS_DELETED = -1000;

    public Akt(long id, Section section, Contract contract, int status, int type, long personalId) {
        this.id = id;
        this.section = section;
        this.contract = contract;
        this.status = status;
        this.type = type;
        this.personalId = personalId;
    }
}
