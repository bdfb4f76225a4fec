package com.g.a.b;

/**
 * The editor's colour scheme. AppPrefs.loadThemes sets the theme, and a_2.a() then gives each
 * kind of token the colour that reads well on that theme's background.
 */
public class c_2 {
	public static boolean lightTheme = false;

	public enum a_2 {
		/** Comment. */
		i(0xFF7A7A7A, 0xFF8F8F8F),
		/** Keyword, XML tag name, CSS at-rule. */
		j(0xFF0033B3, 0xFFCC7832),
		/** Plain text: drawn in the view's own text colour. */
		k(0xFF000000, 0xFFE0E0E0),
		/** Literal. */
		l(0xFF067D17, 0xFF6A8759),
		/** Operator. */
		m(0xFF871094, 0xFFC792EA),
		/** Punctuation and brackets. */
		n_2(0xFF555555, 0xFFA9B7C6),
		/** Secondary names: imports, preprocessor, XML declaration, CSS functions. */
		o(0xFF8A6D00, 0xFFBBB529),
		/** Type keyword, XML attribute name. */
		p(0xFF00627A, 0xFF4EC9B0),
		/** Error, unexpected character. */
		s(0xFFD32F2F, 0xFFFF6B68);

		private final int light, dark;
		public int color;

		a_2(int light, int dark) {
			this.light = light;
			this.dark = dark;
			this.color = (lightTheme ? light : dark);
		}

		/** Reloads the colours for the current theme. */
		public static void a() {
			for (a_2 kind : values()) {
				kind.color = (lightTheme ? kind.light : kind.dark);
			}
		}
	}
}
