/*
 * Java parser for the editor's enclosing-range lookup: the tokens nested in their brackets.
 */
parser grammar JavaParser;

options { tokenVocab = JavaLexer; }

compilationUnit : item* EOF ;

item : LBRACE item* RBRACE
     | LPAREN item* RPAREN
     | LBRACK item* RBRACK
     | ~( LBRACE | RBRACE | LPAREN | RPAREN | LBRACK | RBRACK )
     ;
