/*
 * Mutable record of an id, name, value and count held in public fields.
 */
package app.referrer;

public class InstallRecord {
    public int id;
    public String name;
    public String value;
    public int count;
}
