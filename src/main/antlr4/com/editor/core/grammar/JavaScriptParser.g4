/*
 * JavaScript parser for the editor's enclosing-range lookup: the tokens nested in their brackets.
 */
parser grammar JavaScriptParser;

options { tokenVocab = JavaScriptLexer; }

program : item* EOF ;

item : OpenBrace item* CloseBrace
     | OpenParen item* CloseParen
     | OpenBracket item* CloseBracket
     | ~( OpenBrace | CloseBrace | OpenParen | CloseParen | OpenBracket | CloseBracket )
     ;
