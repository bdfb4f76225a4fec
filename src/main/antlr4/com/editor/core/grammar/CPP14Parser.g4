/*
 * C/C++ parser for the editor's enclosing-range lookup: the tokens nested in their brackets.
 */
parser grammar CPP14Parser;

options { tokenVocab = CPP14Lexer; }

translationunit : item* EOF ;

item : LeftBrace item* RightBrace
     | LeftParen item* RightParen
     | LeftBracket item* RightBracket
     | ~( LeftBrace | RightBrace | LeftParen | RightParen | LeftBracket | RightBracket )
     ;
