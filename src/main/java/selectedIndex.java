/**
 * One cached event of a type (UserRegistry.putForm): type, count, last id, message and icon.
 */
public final class selectedIndex {
    private String type;
    private String number;
    private String lastId;
    private String message;
    private String icon;

    public selectedIndex(String type, String number, String lastId, String message, String icon) {
        this.type = type;
        this.number = number;
        this.lastId = lastId;
        this.message = message;
        this.icon = icon;
    }

    /**
     * The change marker: putForm counts an event as new when this differs from its lastId.
     */
    public String getHash() {
        return this.lastId;
    }
}
