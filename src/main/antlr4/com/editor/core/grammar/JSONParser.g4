/*
 * JSON parser for the editor's enclosing-range lookup.
 */
parser grammar JSONParser;

options { tokenVocab = JSONLexer; }

json  : value EOF ;

obj   : LBRACE ( pair ( COMMA pair )* )? RBRACE ;

pair  : STRING COLON value ;

arr   : LBRACK ( value ( COMMA value )* )? RBRACK ;

value : STRING | NUMBER | obj | arr | TRUE | FALSE | NULL ;
