/*
 * Holds a key string and a value string, set once in the constructor and never changed.
 */
package app.order;

public class KeyValue  {
    private String key;
    private String value;
    public KeyValue(String k, String v){
        key = k;
        value = v;
    }
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
