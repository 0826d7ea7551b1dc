/*
 * Holds captions and numbers, all as strings, for one level of the construction, korpus, section,
 * floor, kv, room and ceiling hierarchy; type holds a STRUCTURE_SET_TYPE_ value, or 0 when unset.
 */
package pro.dalvitec.smart25.classes;

public class StructureSet {
    public int type;
    public String constructionCaption, korpusCaption, sectionNumber, floorNumber, kvNumber,
            roomNumber, roomTyp;

    public static final int STRUCTURE_SET_TYPE_CONSTRUCTION = 1,
            STRUCTURE_SET_TYPE_KORPUS = 2,
            STRUCTURE_SET_TYPE_SECTION = 3,
            STRUCTURE_SET_TYPE_FLOOR = 4,
            STRUCTURE_SET_TYPE_KV = 5,
            STRUCTURE_SET_TYPE_ROOM = 6,
            STRUCTURE_SET_TYPE_CEILING = 7;

    public StructureSet() {
        type = 0;
    }
}
