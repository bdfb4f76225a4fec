/*
 * Holds one resource's type, name and hex id, plus an optional dummy name and a caller-supplied
 * hash, and prints itself as a public resource XML tag. The id getters parse the hex string and
 * return 0 when it cannot be parsed.
 */
package ru.solranor.apktool.util;

public class ResourceEntry {

    private String type, name, hexId, dummyName;
    /**
     * hashCode returns this value as given; it is not derived from the other fields.
     */
    private int hash;

    public ResourceEntry(int hash, String type, String name, String hexId) {
        // dummyName defaults to the name itself for APKTOOL_DUMMY_ names and to null for all
        // others.
        this(hash, type, name, hexId, name.startsWith("APKTOOL_DUMMY_") ? name : null);
    }

    public ResourceEntry(int hash, String type, String name, String hexId, String dummyName) {
        this.type = type;
        this.name = name;
        this.hexId = hexId;
        this.dummyName = dummyName;
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDummyName() {
        return dummyName;
    }

    public String getId() {
        return hexId;
    }

    /**
     * Checks the current name, so after setName the result can differ from whether dummyName is
     * set.
     */
    public boolean isDummy() {
        return name.startsWith("APKTOOL_DUMMY_");
    }

    public void setHash(int value) {
        hash = value;
    }

    public void setName(String value) {
        name = value;
    }

    public void setDummyName(String value) {
        dummyName = value;
    }

    /**
     * Expects an id like 0x7f020001: the digits after 0x are parsed and the top byte is kept,
     * giving 0x7f.
     */
    public int getPackageId() {
        int result = 0;
        try {
            long p = Long.parseLong(hexId.substring(2), 16);
            result = (int) p;
            result = (result >> 24) & 0xFF;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Skips 0x and the two package digits, so 0x7f020001 is parsed as 0x020001, and bits 16 to 23
     * give the type 0x02.
     */
    public int getTypeId() {
        int result = 0;
        try {
            long p = Long.parseLong(hexId.substring(4), 16);
            result = (int) p;
            result = (result >> 16) & 0xFF;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns the whole parsed id, e.g. 0x7f020001 for "0x7f020001", not only its low bits.
     */
    public long getEntryId() {
        long result = 0;
        try {
            result = Long.parseLong(hexId.substring(2), 16);
        } catch (Exception e) {}
        return result;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Builds a line such as <public type="string" name="app_name" id="0x7f020001" />.
     */
    public String toString() {
        return new StringBuffer().append(new StringBuffer()
          .append(new StringBuffer()
            .append(new StringBuffer()
              .append(new StringBuffer().append(new StringBuffer().append("<public type=\"").append(type).toString())
                .append("\" name=\"").toString()).append(name).toString())
            .append("\" id=\"").toString()).append(hexId).toString()).append("\" />").toString();
    }
}
