/* Stand-in for the host platform (kd.bos): the type of a basedata entity; its name field is "name". */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
