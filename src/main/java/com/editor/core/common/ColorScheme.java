package com.editor.core.common;

/**
 * The editor's colour scheme. AppPrefs.loadThemes sets the theme, and TokenType.applyTheme() then
 * gives each kind of token the colour that reads well on that theme's background.
 */
public class ColorScheme {
	public static boolean lightTheme = false;

	public enum TokenType {
		/** Comment. */
		COMMENT(0xFF7A7A7A, 0xFF8F8F8F),
		/** Keyword, XML tag name, CSS at-rule. */
		KEYWORD(0xFF0033B3, 0xFFCC7832),
		/** Plain text: drawn in the view's own text colour. */
		NORMAL(0xFF000000, 0xFFE0E0E0),
		/** Literal. */
		LITERAL(0xFF067D17, 0xFF6A8759),
		/** Operator. */
		OPERATOR(0xFF871094, 0xFFC792EA),
		/** Punctuation and brackets. */
		SEPARATOR(0xFF555555, 0xFFA9B7C6),
		/** Secondary names: imports, preprocessor, XML declaration, CSS functions. */
		NAME(0xFF8A6D00, 0xFFBBB529),
		/** Type keyword, XML attribute name. */
		TYPE(0xFF00627A, 0xFF4EC9B0),
		/** Error, unexpected character. */
		ERROR(0xFFD32F2F, 0xFFFF6B68);

		private final int light, dark;
		public int color;

		TokenType(int light, int dark) {
			this.light = light;
			this.dark = dark;
			this.color = (lightTheme ? light : dark);
		}

		/** Reloads the colours for the current theme. */
		public static void applyTheme() {
			for (TokenType kind : values()) {
				kind.color = (lightTheme ? kind.light : kind.dark);
			}
		}
	}
}
