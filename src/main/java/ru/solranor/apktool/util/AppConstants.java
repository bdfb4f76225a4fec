/*
 * Holds fixed strings, byte signatures and lists that the rest of the program reads directly as
 * static fields. The only computed value is getSizeLimit, which turns a kilobyte preference from
 * AppPrefs into a byte count.
 */
package ru.solranor.apktool.util;

public class AppConstants {

    public static final String classesMergedName = "classes_merged";
    public static final String dataAppPath = "/data/app/";
    public static final String androidDataPath = "/Android/data";
    public static final String androidMediaPath = "/Android/media";
    public static final String androidObbPath = "/Android/obb";
    public static final String androidCachePath = "/Android/cache";
    /**
     * Holds lowercase letters only, so any comparison against it needs lowercased input.
     */
    public static final String cyrillicAlphabet = "абвгдеёжзийклмнопрстуфхцчшщьыъэюя";
    public static final String latinAlphabet = "abcdefghijklmnopqrstuvwxyz";
    // Placeholder for the DER-encoded X.509 signing certificate
    public static final byte[] certificateBytes = new byte[]{};
    /**
     * Entries are single characters, with backslash, double quote and tab written as Java escapes.
     */
    public static final String[] punctuationTokens = {"\t", "/", "\\", ";", ":", "{", "}", "(", ")", "[", "]", "<", ">", "=", "\"", "'", "^", "+", "-", "_", "*", ",", ".", "|", "@", "#", "%", "&", "!", "?"};
    public static final String[] htmlTags = {"a", "b", "s", "i", "u", "big", "small", "cite", "dfn", "em", "strike", "del", "sup", "sub", "tt", "ul", "li", "br", "div", "font", "span", "p"};
    public static final String[] manifestComponentTags = {"activity", "activity-alias", "provider", "receiver", "service"};
    public static final String[] textFileExtensions = {"txt", "xml", "svg", "conf", "prop", "cpp", "h", "java", "log", "json", "js", "php", "css", "py", "c", "smali", "cfg", "ini", "bat", "md", "mf", "sf", "amd", "mtd", "lua", "htm", "html", "xhtml", "kt", "sh", "properties", "gradle", "patch", "dart", "yml", "url"};
    /**
     * Entries mix directory prefixes such as lib and res/raw with bare file-extension patterns,
     * each using an asterisk.
     */
    public static final String[] globPatterns = {"lib/*.so", "res/raw*", "resources.arsc", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.webp"};
    public static final byte[] pngMagic = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47};
    public static final byte[] riffMagic = new byte[]{0x52, 0x49, 0x46, 0x46};
    /**
     * The three JPEG arrays share their first three bytes and differ only in the fourth, so a
     * check needs all four to tell them apart.
     */
    public static final byte[] jpegExifMagic = new byte[]{-1, -40, -1, -31};
    public static final byte[] jpegJfifMagic = new byte[]{-1, -40, -1, -32};
    public static final byte[] jpegDqtMagic = new byte[]{-1, -40, -1, -37};
    public static final byte[] gifMagic = new byte[]{0x47, 0x49, 0x46, 0x38};
    /**
     * The three ZIP arrays share their first two bytes and differ only in the last two.
     */
    public static final byte[] zipLocalHeader = new byte[]{0x50, 0x4B, 3, 4};
    public static final byte[] zipEndOfCentralDir = new byte[]{0x50, 0x4B, 5, 6};
    public static final byte[] zipDataDescriptor = new byte[]{0x50, 0x4B, 7, 8};
    // Android binary XML chunk header (type 0x0003, header size 8)
    public static final byte[] binaryXmlMagic = new byte[]{3, 0, 8, 0};
    /**
     * Its four bytes are the shared prefix of the four versioned arrays below, so matching only
     * these accepts any of them; the versioned arrays differ only in their seventh byte.
     */
    public static final byte[] dexMagic = new byte[]{0x64, 0x65, 0x78, 0x0A};
    public static final byte[] dex035Magic = new byte[]{0x64, 0x65, 0x78, 0x0A, 0x30, 0x33, 0x35, 0x00};
    public static final byte[] dex037Magic = new byte[]{0x64, 0x65, 0x78, 0x0A, 0x30, 0x33, 0x37, 0x00};
    public static final byte[] dex038Magic = new byte[]{0x64, 0x65, 0x78, 0x0A, 0x30, 0x33, 0x38, 0x00};
    public static final byte[] dex039Magic = new byte[]{0x64, 0x65, 0x78, 0x0A, 0x30, 0x33, 0x39, 0x00};

    /**
     * Converts the kilobyte preference to bytes with int arithmetic, so 512 gives 524288; values
     * above 2097151 overflow and wrap.
     */
    public static int getSizeLimit() {
        return AppPrefs.sizeLimitKb * 1024;
    }
}
