package app.data;

public class PictureRecord {
    public Long id;
    public String number;

    public String pictureUri;

    public Long timestamp;

    public PictureRecord(String number, String pictureUri, Long timestamp) {
        this.number = number;
        this.pictureUri = pictureUri;
        this.timestamp = timestamp;
    }

    /**
     * Leaves every field null, including id.
     */
    public PictureRecord() {
    }
}
