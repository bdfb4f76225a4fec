/*
 * Maps lowercase named colors to hex strings and resolves Android color resources. getColorMap
 * builds a new HashMap on each call, and getColorHex calls it for every lookup, so each single
 * lookup rebuilds the whole table. getColor chooses between two resource APIs by the running SDK
 * level. The class keeps no state between calls.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class ColorUtils {

  /**
   * Returns a new mutable map on each call, so callers may change their copy without affecting
   * later calls. Every value is in #AARRGGBB form with alpha FF, so each color is fully opaque;
   * for example "coral" gives "#FFFF7F50", which is red FF, green 7F and blue 50.
   */
  public static Map<String, String> getColorMap() {
    Map<String, String> map = new HashMap<>();
    map.put("aliceblue", "#FFF0F8FF");
    map.put("antiquewhite", "#FFFAEBD7");
    // "aqua" and "cyan" map to the same value, as do "fuchsia" and "magenta" further down.
    map.put("aqua", "#FF00FFFF");
    map.put("aquamarine", "#FF7FFFD4");
    map.put("azure", "#FFF0FFFF");
    map.put("beige", "#FFF5F5DC");
    map.put("bisque", "#FFFFE4C4");
    map.put("black", "#FF000000");
    map.put("blanchedalmond", "#FFFFEBCD");
    map.put("blue", "#FF0000FF");
    map.put("blueviolet", "#FF8A2BE2");
    map.put("brown", "#FFA52A2A");
    map.put("burlywood", "#FFDEB887");
    map.put("cadetblue", "#FF5F9EA0");
    map.put("chartreuse", "#FF7FFF00");
    map.put("chocolate", "#FFD2691E");
    map.put("coral", "#FFFF7F50");
    map.put("cornflowerblue", "#FF6495ED");
    map.put("cornsilk", "#FFFFF8DC");
    map.put("crimson", "#FFDC143C");
    map.put("cyan", "#FF00FFFF");
    map.put("darkblue", "#FF00008B");
    map.put("darkcyan", "#FF008B8B");
    map.put("darkgoldenrod", "#FFB8860B");
    // Both the "gray" and "grey" spellings are present with identical values for each gray shade,
    // so either spelling resolves.
    map.put("darkgray", "#FFA9A9A9");
    map.put("darkgreen", "#FF006400");
    map.put("darkgrey", "#FFA9A9A9");
    map.put("darkkhaki", "#FFBDB76B");
    map.put("darkmagenta", "#FF8B008B");
    map.put("darkolivegreen", "#FF556B2F");
    map.put("darkorange", "#FFFF8C00");
    map.put("darkorchid", "#FF9932CC");
    map.put("darkred", "#FF8B0000");
    map.put("darksalmon", "#FFE9967A");
    map.put("darkseagreen", "#FF8FBC8F");
    map.put("darkslateblue", "#FF483D8B");
    map.put("darkslategray", "#FF2F4F4F");
    map.put("darkslategrey", "#FF2F4F4F");
    map.put("darkturquoise", "#FF00CED1");
    map.put("darkviolet", "#FF9400D3");
    map.put("deeppink", "#FFFF1493");
    map.put("deepskyblue", "#FF00BFFF");
    map.put("dimgray", "#FF696969");
    map.put("dimgrey", "#FF696969");
    map.put("dodgerblue", "#FF1E90FF");
    map.put("firebrick", "#FFB22222");
    map.put("floralwhite", "#FFFFFAF0");
    map.put("forestgreen", "#FF228B22");
    map.put("fuchsia", "#FFFF00FF");
    map.put("gainsboro", "#FFDCDCDC");
    map.put("ghostwhite", "#FFF8F8FF");
    map.put("gold", "#FFFFD700");
    map.put("goldenrod", "#FFDAA520");
    map.put("gray", "#FF808080");
    map.put("green", "#FF008000");
    map.put("greenyellow", "#FFADFF2F");
    map.put("grey", "#FF808080");
    map.put("honeydew", "#FFF0FFF0");
    map.put("hotpink", "#FFFF69B4");
    map.put("indianred", "#FFCD5C5C");
    map.put("indigo", "#FF4B0082");
    map.put("ivory", "#FFFFFFF0");
    map.put("khaki", "#FFF0E68C");
    map.put("lavender", "#FFE6E6FA");
    map.put("lavenderblush", "#FFFFF0F5");
    map.put("lawngreen", "#FF7CFC00");
    map.put("lemonchiffon", "#FFFFFACD");
    map.put("lightblue", "#FFADD8E6");
    map.put("lightcoral", "#FFF08080");
    map.put("lightcyan", "#FFE0FFFF");
    map.put("lightgoldenrodyellow", "#FFFAFAD2");
    map.put("lightgray", "#FFD3D3D3");
    map.put("lightgreen", "#FF90EE90");
    map.put("lightgrey", "#FFD3D3D3");
    map.put("lightpink", "#FFFFB6C1");
    map.put("lightsalmon", "#FFFFA07A");
    map.put("lightseagreen", "#FF20B2AA");
    map.put("lightskyblue", "#FF87CEFA");
    map.put("lightslategray", "#FF778899");
    map.put("lightslategrey", "#FF778899");
    map.put("lightsteelblue", "#FFB0C4DE");
    map.put("lightyellow", "#FFFFFFE0");
    map.put("lime", "#FF00FF00");
    map.put("limegreen", "#FF32CD32");
    map.put("linen", "#FFFAF0E6");
    map.put("magenta", "#FFFF00FF");
    map.put("maroon", "#FF800000");
    map.put("mediumaquamarine", "#FF66CDAA");
    map.put("mediumblue", "#FF0000CD");
    map.put("mediumorchid", "#FFBA55D3");
    map.put("mediumpurple", "#FF9370DB");
    map.put("mediumseagreen", "#FF3CB371");
    map.put("mediumslateblue", "#FF7B68EE");
    map.put("mediumspringgreen", "#FF00FA9A");
    map.put("mediumturquoise", "#FF48D1CC");
    map.put("mediumvioletred", "#FFC71585");
    map.put("midnightblue", "#FF191970");
    map.put("mintcream", "#FFF5FFFA");
    map.put("mistyrose", "#FFFFE4E1");
    map.put("moccasin", "#FFFFE4B5");
    map.put("navajowhite", "#FFFFDEAD");
    map.put("navy", "#FF000080");
    map.put("oldlace", "#FFFDF5E6");
    map.put("olive", "#FF808000");
    map.put("olivedrab", "#FF6B8E23");
    map.put("orange", "#FFFFA500");
    map.put("orangered", "#FFFF4500");
    map.put("orchid", "#FFDA70D6");
    map.put("palegoldenrod", "#FFEEE8AA");
    map.put("palegreen", "#FF98FB98");
    map.put("paleturquoise", "#FFAFEEEE");
    map.put("palevioletred", "#FFDB7093");
    map.put("papayawhip", "#FFFFEFD5");
    map.put("peachpuff", "#FFFFDAB9");
    map.put("peru", "#FFCD853F");
    map.put("pink", "#FFFFC0CB");
    map.put("plum", "#FFDDA0DD");
    map.put("powderblue", "#FFB0E0E6");
    map.put("purple", "#FF800080");
    map.put("rebeccapurple", "#FF663399");
    map.put("red", "#FFFF0000");
    map.put("rosybrown", "#FFBC8F8F");
    map.put("royalblue", "#FF4169E1");
    map.put("saddlebrown", "#FF8B4513");
    map.put("salmon", "#FFFA8072");
    map.put("sandybrown", "#FFF4A460");
    map.put("seagreen", "#FF2E8B57");
    map.put("seashell", "#FFFFF5EE");
    map.put("sienna", "#FFA0522D");
    map.put("silver", "#FFC0C0C0");
    map.put("skyblue", "#FF87CEEB");
    map.put("slateblue", "#FF6A5ACD");
    map.put("slategray", "#FF708090");
    map.put("slategrey", "#FF708090");
    map.put("snow", "#FFFFFAFA");
    map.put("springgreen", "#FF00FF7F");
    map.put("steelblue", "#FF4682B4");
    map.put("tan", "#FFD2B48C");
    map.put("teal", "#FF008080");
    map.put("thistle", "#FFD8BFD8");
    map.put("tomato", "#FFFF6347");
    map.put("turquoise", "#FF40E0D0");
    map.put("violet", "#FFEE82EE");
    map.put("wheat", "#FFF5DEB3");
    map.put("white", "#FFFFFFFF");
    map.put("whitesmoke", "#FFF5F5F5");
    map.put("yellow", "#FFFFFF00");
    map.put("yellowgreen", "#FF9ACD32");
    return map;
  }

  /**
   * Lookup is case-sensitive on the lowercase keys, so "Red" or " red" returns null, as does any
   * unknown name or null. Callers must handle a null result.
   */
  public static String getColorHex(String color) {
    return getColorMap().get(color);
  }

  /**
   * The resources path throws Resources.NotFoundException for an unknown colorRes.
   */
  public static int getColor(Context context, int colorRes) {
    // Context.getColor exists from API 23 (M) onward and applies the context's theme. On older
    // versions the Resources.getColor(int) overload is the only choice; it resolves without a
    // theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColor(colorRes);
    } else {
      return context.getResources().getColor(colorRes);
    }
  }

}
