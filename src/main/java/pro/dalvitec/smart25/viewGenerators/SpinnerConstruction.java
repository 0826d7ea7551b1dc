/*
 * Plain value holder that pairs a long id, set through an int, with a caption. The id defaults to
 * 0 and the caption to an empty string.
 */
package pro.dalvitec.smart25.viewGenerators;

public class SpinnerConstruction {
    private long id = 0;
    private String caption = "";

    public SpinnerConstruction() {}

    public void setId(int id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setCaption(String name) {
        this.caption = name;
    }

    public String getCaption() {
        return this.caption;
    }


}
