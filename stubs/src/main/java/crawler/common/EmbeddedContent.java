package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform's document inside another document (an attachment, a comment):
 * an id, named multi-valued fields and optional raw bytes.
 */
public class EmbeddedContent {

    private final String id;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private byte[] rawContent;

    public EmbeddedContent(String id, byte[] rawContent) {
        this.id = id;
        this.rawContent = rawContent;
    }

    public String getID() {
        return id;
    }

    /**
     * A collection value becomes the field's values, null none; any other value is its one value.
     */
    public void set(String name, Object value) {
        fields.put(name, new Field(value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : new ArrayList<>(value == null ? Collections.emptyList() : Collections.singletonList(value))));
    }

    public void setStrings(String name, List<String> values) {
        set(name, values);
    }

    public String getFirstString(String name) {
        List<String> values = getStrings(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * The field's own list, not a copy.
     */
    @SuppressWarnings("unchecked")
    public List<String> getStrings(String name) {
        Field field = fields.get(name);
        return field == null ? null : (List<String>) (List<?>) field.getValues();
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public boolean hasRawContent() {
        return rawContent != null;
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    public void nullifyRawContent() {
        rawContent = null;
    }

    public static class Field {

        private final List<Object> values;

        Field(List<Object> values) {
            this.values = values;
        }

        public List<Object> getValues() {
            return values;
        }
    }
}
