// Stand-in of the platform's list-box item: an id and its caption.
package kd.bos.entity;

public class ListboxItem {

    private final String id;
    private final String content;

    public ListboxItem(Object id, Object content) {
        this.id = id == null ? null : String.valueOf(id);
        this.content = content == null ? null : String.valueOf(content);
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
