package app.data.blocked;

public class BlockedNumber {
    public Long id;

    public String number;

    public Long timestamp;

    /**
     * The primitive timestamp is boxed; id stays null until assigned.
     */
    public BlockedNumber(String number, long timestamp) {
        this.number = number;
        this.timestamp = timestamp;
    }

    public BlockedNumber() {
    }
}
