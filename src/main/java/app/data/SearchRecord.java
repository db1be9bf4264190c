package app.data;

public class SearchRecord {
    public Long id;
    public String number;

    public Long timestamp;

    /**
     * The primitive timestamp is boxed; id stays null until assigned.
     */
    public SearchRecord(String number, long timestamp) {
        this.number = number;
        this.timestamp = timestamp;
    }

    public SearchRecord() {
    }
}
