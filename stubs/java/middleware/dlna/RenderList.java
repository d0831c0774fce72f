/*
 * Stand-in for the native DLNA controller's renderer entry (middleware.dlna, a device): a name and UUID bean.
 */
package middleware.dlna;

public class RenderList {

    private String name;
    private String uuid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
