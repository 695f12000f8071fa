/**
 * One cached event of a type (UserRegistry.putEvent): type, count, last id, message and icon.
 */
public final class CachedEvent {
    private String type;
    private String number;
    private String lastId;
    private String message;
    private String icon;

    public CachedEvent(String type, String number, String lastId, String message, String icon) {
        this.type = type;
        this.number = number;
        this.lastId = lastId;
        this.message = message;
        this.icon = icon;
    }

    /**
     * The change marker: putEvent counts an event as new when this differs from its lastId.
     */
    public String getLastId() {
        return this.lastId;
    }
}
