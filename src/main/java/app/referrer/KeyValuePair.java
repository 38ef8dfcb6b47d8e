/*
 * Mutable pair of a string key and a string value, both null until assigned.
 */
package app.referrer;

public class KeyValuePair {
    public String key;
    public String value;
}
